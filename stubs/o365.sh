#!/usr/bin/env bash
# STAND-IN of Microsoft Graph and its token endpoint (Office 365), on 127.0.0.1:<port>, serving the
# tenant in <data folder> (README "Office 365"). Run inside the private namespace:
#   ip netns exec ascema stubs/o365.sh <port> [data folder, default stubs/o365-data]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "$build/test-classes:$build/classes:$(cat $build/cp-test.txt)" \
  standin.o365.GraphStandIn "${1:?port}" "${2:-stubs/o365-data}"
