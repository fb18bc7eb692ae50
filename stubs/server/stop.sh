#!/bin/sh
# Stops the stand-in backend that start.sh started (by the pid in $STUB_DIR/server.pid).
HERE=$(cd "$(dirname "$0")" && pwd)
STUB_DIR=${STUB_DIR:-$HERE/../../target/stub-server}
PID_FILE="$STUB_DIR/server.pid"
[ -f "$PID_FILE" ] || { echo "stand-in server not running"; exit 0; }
PID=$(cat "$PID_FILE")
kill "$PID" 2>/dev/null
i=0
while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.1; done
kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
rm -f "$PID_FILE"
echo "stand-in server stopped"
