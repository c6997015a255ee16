#!/usr/bin/env bash
# STAND-IN Alfresco host (OpenCMIS InMemory server + Alfresco's REST calls) on 127.0.0.1.
# Run inside the private namespace (README): ip netns exec ascema stubs/alfresco.sh [port] [data folder]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "$build/test-classes:$build/classes:$(cat $build/cp-test.txt)" \
  standin.alfresco.AlfrescoStandIn "${1:-8085}" "${2:-stubs/alfresco-data}"
