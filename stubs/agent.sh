#!/usr/bin/env bash
# Starts the agent against the stand-in server on 127.0.0.1, with the stand-in's certificates.
# Run inside the private namespace (README): ip netns exec ascema stubs/agent.sh [agent args]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
[ -f $build/cp.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
standin=${STANDIN_WORK:-stubs/work/server}
certs=$standin/certs
[ -f $certs/storepass.txt ] || { echo "start the stand-in server first: it makes the certificates"; exit 1; }
wf=/var/opt/examplevendor/discoveryagent
mkdir -p "$wf"
[ -s "$wf/redirect.txt" ] && wf=$(head -1 "$wf/redirect.txt") && mkdir -p "$wf"
# the settings file is read when it is newer than the last load: write it afresh each start
cat > "$wf/agent.properties" <<PROPS
SERVER_URL=127.0.0.1
MESSAGING_PORT=${MESSAGING_PORT:-61618}
LOCK_TO_MANAGER=${LOCK_TO_MANAGER:-false}
LOG_LEVEL=${LOG_LEVEL:-info}
PROPS
pass=$(cat $certs/storepass.txt)
export DD_GS_PW=$(cat $standin/dd_gs_pw.txt)
exec "$JAVA_HOME/bin/java" ${AGENT_JAVA_OPTS:-} \
  -Dascema.jms.keyStore=$certs/agent.p12 -Dascema.jms.keyStorePassword="$pass" \
  -Dascema.jms.trustStore=$certs/agent-trust.p12 -Dascema.jms.trustStorePassword="$pass" \
  -cp "$build/classes:$(cat $build/cp.txt)" com.zenrelix.ascema.agent.EndpointAgent "$@"
