#!/usr/bin/env bash
# STAND-IN Bitbucket server (git over HTTP and its REST API) on 127.0.0.1:<port>, from a data folder.
# Run inside the private namespace (README, "Bitbucket"): ip netns exec ascema stubs/bitbucket.sh 7990 [data]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "$build/test-classes:$build/classes:$(cat $build/cp-test.txt)" \
  standin.bitbucket.BitbucketStandIn "${1:-7990}" "${2:-stubs/bitbucket-data}"
