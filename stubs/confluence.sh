#!/usr/bin/env bash
# STAND-IN Confluence Server host (not part of this project), on 127.0.0.1:<port>, serving the data
# folder (README, "Confluence"). Run inside the private namespace:
#   ip netns exec ascema stubs/confluence.sh <port> [data folder] [max page size]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "$build/test-classes:$build/classes:$(cat $build/cp-test.txt)" \
  standin.confluence.ConfluenceStandIn "${1:?port}" "${2:-stubs/confluence-data}" "${3:-25}"
