#!/usr/bin/env bash
# STAND-IN Google Workspace host: token, Directory, Drive, Drive Labels, Gmail and Calendar on
# 127.0.0.1:<port>, its data from a folder (README "Google Workspace"); writes the service
# account's key file, which `cloudset GOOGLE` hands to the agent.
# Run inside the private namespace: ip netns exec ascema stubs/google.sh <port> [data folder] [key file]
# (its class path leaves out the agent's classes, whose log4j2.xml would open an agent log)
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -Djava.awt.headless=true -cp "$build/test-classes:$(cat $build/cp-test.txt)" \
  standin.google.GoogleStandIn "${1:?port}" "${2:-stubs/google-data}" "${3:-stubs/work/google/service-account.json}"
