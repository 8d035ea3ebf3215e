#!/usr/bin/env bash
# Stand-in for the product's servers (API server, signalling server, media server): starts it in the
# background unless something already answers on PORT (default 443), installs its node packages when
# missing, and waits until it is ready. Log: stubs/server/run/server.log; pid: stubs/server/run/server.pid.
# Usage: stubs/server/start.sh            (start if not running)
#        stubs/server/start.sh --stop     (stop the one this script started)
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-443}"
mkdir -p run

up() { curl -ksf -o /dev/null --max-time 2 "https://127.0.0.1:$PORT/js/locale/en.json"; }

if [ "${1:-}" = "--stop" ]; then
  if [ -f run/server.pid ] && kill "$(cat run/server.pid)" 2>/dev/null; then echo "stopped $(cat run/server.pid)"; fi
  rm -f run/server.pid
  exit 0
fi

if up; then
  dir=$(curl -ks --max-time 2 "https://127.0.0.1:$PORT/debug/info" | node -pe 'JSON.parse(require("fs").readFileSync(0)).dir' 2>/dev/null || true)
  if [ "$dir" = "$PWD" ]; then echo "server stand-in already listening on $PORT"; exit 0; fi
  echo "port $PORT is held by another server (${dir:-not this stand-in}); its certificate is not in $PWD/run/truststore.jks" >&2
  exit 1
fi

if [ ! -d node_modules/socket.io ] || [ ! -d node_modules/express ] || [ ! -d node_modules/multer ]; then
  npm ci --no-audit --no-fund --loglevel=error
fi

PORT="$PORT" nohup node server.js >> run/server.log 2>&1 &
echo $! > run/server.pid

for _ in $(seq 1 150); do
  if up && [ -f run/truststore.jks ]; then echo "server stand-in listening on $PORT (pid $(cat run/server.pid))"; exit 0; fi
  if ! kill -0 "$(cat run/server.pid)" 2>/dev/null; then echo "server stand-in failed to start:"; tail -20 run/server.log; exit 1; fi
  sleep 0.2
done
echo "server stand-in did not become ready on $PORT:"; tail -20 run/server.log; exit 1
