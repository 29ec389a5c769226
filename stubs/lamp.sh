#!/bin/bash
# Starts the stand-in for the lamp device (stubs/LampServer.kt) as the app meets a real lamp: in a
# network namespace of its own, at a private IPv4 address on port 80, reached from this machine
# through a veth pair. Run as root:
#   stubs/lamp.sh [LAMP_ADDRESS [HOST_ADDRESS]]
# Settings (environment): LAMP_ADDRESS (10.77.0.2), LAMP_HOST_ADDRESS (10.77.0.1), LAMP_PREFIX (24),
# LAMP_NS (lamp), LAMP_TOKEN and LAMP_ID (random when unset), LAMP_BUILD=0 to skip the Maven build.
# Prints the address, id and token it serves; Ctrl-C stops it and removes the namespace.
set -euo pipefail
cd "$(dirname "$0")/.."

ADDRESS=${1:-${LAMP_ADDRESS:-10.77.0.2}}
HOST_ADDRESS=${2:-${LAMP_HOST_ADDRESS:-10.77.0.1}}
PREFIX=${LAMP_PREFIX:-24}
NS=${LAMP_NS:-lamp}
TOKEN=${LAMP_TOKEN:-$(od -An -tx1 -N32 /dev/urandom | tr -d ' \n')}
ID=${LAMP_ID:-$(od -An -tx1 -N6 /dev/urandom | tr -d ' \n')}

if [ "${LAMP_BUILD:-1}" != 0 ]; then
    [ -f .deps/main.jar ] || python3 .ci/prepare.py
    mvn -q test-compile dependency:build-classpath \
        -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
fi
CLASSPATH_LAMP="target/test-classes:target/classes:$(cat target/test.classpath)"

ip netns add "$NS"
cleanup() {
    trap - EXIT INT TERM
    # The server's ids are those the namespace lists ($! would be ip's, not java's).
    for pid in $(ip netns pids "$NS" 2>/dev/null); do kill "$pid" 2>/dev/null || true; done
    for _ in $(seq 100); do [ -z "$(ip netns pids "$NS" 2>/dev/null)" ] && break; sleep 0.1; done
    # Deleting the namespace removes its veth end, and with it the host end.
    ip netns del "$NS"
}
trap cleanup EXIT INT TERM

ip link add "$NS-host" type veth peer name "$NS-lamp"
ip link set "$NS-lamp" netns "$NS"
ip addr add "$HOST_ADDRESS/$PREFIX" dev "$NS-host"
ip link set "$NS-host" up
ip netns exec "$NS" ip addr add "$ADDRESS/$PREFIX" dev "$NS-lamp"
ip netns exec "$NS" ip link set "$NS-lamp" up
ip netns exec "$NS" ip link set lo up

echo "Lamp stand-in at $ADDRESS (this machine: $HOST_ADDRESS/$PREFIX), id $ID, token $TOKEN"
echo "App: -Dlamp.address=$ADDRESS, token $TOKEN"
ip netns exec "$NS" java -cp "$CLASSPATH_LAMP" org.valnobex.stubs.LampServerKt \
    "address=$ADDRESS" port=80 "token=$TOKEN" "id=$ID" &
wait $!
