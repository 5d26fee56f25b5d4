#!/bin/bash
# Starts the app server stand-in (AppServer.java) for the tests and the README's start command:
# makes a self-signed certificate for app.example/chat.example (DIR/server.p12, trusted through
# DIR/trust.p12), starts the server on PORT in the background and waits until it answers.
# The server ends with the process that called this script (Maven).
# Usage: run.sh DIR PORT
set -euo pipefail
D=$1; P=$2; S=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$D/state"
[ -f "$D/server.pid" ] && kill "$(cat "$D/server.pid")" 2>/dev/null && sleep 1 || true
if [ ! -f "$D/trust.p12" ]; then
  rm -f "$D/server.p12" "$D/server.crt"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:chat.example -storetype PKCS12 -keystore "$D/server.p12" \
    -storepass stubpass -keypass stubpass >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$D/server.p12" -storepass stubpass -file "$D/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$D/server.crt" -storetype PKCS12 \
    -keystore "$D/trust.p12" -storepass stubpass >/dev/null 2>&1
fi
nohup java "$S/AppServer.java" "$D/state" "$P" "$D/server.p12" "$PPID" > "$D/server.log" 2>&1 &
echo $! > "$D/server.pid"
for _ in $(seq 1 60); do
  grep -q "app server stand-in" "$D/server.log" && { cat "$D/server.log"; exit 0; }
  kill -0 "$(cat "$D/server.pid")" 2>/dev/null || break
  sleep 0.5
done
cat "$D/server.log" >&2; echo "app server stand-in did not start" >&2; exit 1
