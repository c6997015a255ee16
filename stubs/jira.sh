#!/usr/bin/env bash
# STAND-IN Jira host (not part of this project): serves the Jira REST calls from a data folder.
# Run inside the private namespace (README, "Jira"): ip netns exec ascema stubs/jira.sh <port> <data folder> [--cloud]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "$build/test-classes:$build/classes:$(cat $build/cp-test.txt)" standin.jira.JiraStandIn "$@"
