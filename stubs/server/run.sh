#!/usr/bin/env bash
# Starts the stand-in Milatro servers (stubs/server/server.js), runs the given command, stops them; exits with the command's status.
set -e
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CALLER_DIR="$(pwd)"
if [ $# -eq 0 ]; then echo "usage: bash $0 <command...>" >&2; exit 2; fi

if [ ! -d "$HERE/node_modules" ] || [ "$HERE/package.json" -nt "$HERE/node_modules" ]; then
  (cd "$HERE" && npm install --no-audit --no-fund --loglevel=error >/dev/null)
  touch "$HERE/node_modules"
fi

CERT="$HERE/cert"
if [ ! -f "$CERT/trust.p12" ]; then
  mkdir -p "$CERT"
  rm -f "$CERT/key.pem" "$CERT/cert.pem"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.upload.example" \
    -addext "subjectAltName=DNS:api.upload.example" \
    -keyout "$CERT/key.pem" -out "$CERT/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias upload -file "$CERT/cert.pem" \
    -keystore "$CERT/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

LOG="$CERT/server.log"
: "${SIGNALING_PORT:=8090}" "${ROOM_PORT:=8091}" "${UPLOAD_PORT:=443}"
export SIGNALING_PORT ROOM_PORT UPLOAD_PORT
node "$HERE/server.js" >"$LOG" 2>&1 &
SERVER_PID=$!
cleanup() {
  if kill -0 "$SERVER_PID" 2>/dev/null; then
    kill "$SERVER_PID" 2>/dev/null || true
    wait "$SERVER_PID" 2>/dev/null || true
  fi
}
trap cleanup EXIT
trap "exit 130" INT
trap "exit 143" TERM

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for i in $(seq 1 300); do
  if ! kill -0 "$SERVER_PID" 2>/dev/null; then
    echo "stub server exited early; log ($LOG):" >&2; cat "$LOG" >&2; exit 1
  fi
  if [ "$(grep -c '^[^ ]* listening: ' "$LOG" 2>/dev/null)" = 3 ] && port_open "$SIGNALING_PORT" \
    && port_open "$ROOM_PORT" && port_open "$UPLOAD_PORT"; then break; fi
  if [ "$i" -eq 300 ]; then
    echo "stub server did not open its ports within 30 s; log ($LOG):" >&2; cat "$LOG" >&2; exit 1
  fi
  sleep 0.1
done
echo "stub servers up (signaling :$SIGNALING_PORT, room :$ROOM_PORT, https :$UPLOAD_PORT; log $LOG)" >&2

cd "$CALLER_DIR"
status=0
"$@" || status=$?
exit "$status"
