#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.py) on 127.0.0.1:443, runs the given command, then
# stops the server by its PID. Its certificate and trust store live in .stub/.
cd "$(dirname "$0")/.." || exit 1
state=.stub
mkdir -p "$state"
rm -f "$state/server.pid"
python3 stubs/server.py "$state" > "$state/server.log" 2>&1 &
for _ in $(seq 1 150); do
  [ -f "$state/server.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
[ -f "$state/server.pid" ] || { echo "stub server did not start:"; cat "$state/server.log"; exit 1; }
"$@"
status=$?
kill "$(cat "$state/server.pid")"
rm -f "$state/server.pid"
exit $status
