#!/bin/sh
# Ends the running pricer, whose process id /var/log/Yalgo/pricer/price.pid holds, and removes
# the file, so that the pricer can start again.
PIDFILE=/var/log/Yalgo/pricer/price.pid
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if kill "$PID" 2>/dev/null; then
    while kill -0 "$PID" 2>/dev/null; do sleep 0.1; done
fi
rm -f "$PIDFILE"
