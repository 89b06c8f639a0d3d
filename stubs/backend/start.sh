#!/usr/bin/env bash
# Starts the app's backend on this machine: PostgreSQL in a scratch folder, then parse-server on
# 127.0.0.1:1337/parse (the manifest's com.parse.SERVER_URL). Safe to run when it already runs.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
run="${TOYFI_BACKEND_DIR:-/tmp/toyfi-backend}"
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
pgport=54329
mkdir -p "$run"
chown postgres "$run"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ ! -f "$run/pg/PG_VERSION" ]; then
  as_pg "$pgbin/initdb" -D "$run/pg" -U postgres --auth=trust >/dev/null
fi
if ! as_pg "$pgbin/pg_ctl" -D "$run/pg" status >/dev/null 2>&1; then
  as_pg "$pgbin/pg_ctl" -D "$run/pg" -l "$run/pg.log" -w \
    -o "-p $pgport -k $run -c listen_addresses=127.0.0.1" start >/dev/null
fi
as_pg "$pgbin/psql" -h 127.0.0.1 -p $pgport -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='toyfi'" | grep -q 1 \
  || as_pg "$pgbin/createdb" -h 127.0.0.1 -p $pgport -U postgres toyfi

[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
if ! curl -fs http://127.0.0.1:1337/parse/health >/dev/null; then
  (cd "$run" && TOYFI_BACKEND_DIR="$run" PG_PORT=$pgport exec nohup node "$here/server.js" >"$run/server.log" 2>&1 & echo $! >"$run/server.pid")
  for i in $(seq 1 60); do
    curl -fs http://127.0.0.1:1337/parse/health >/dev/null && break
    sleep 1
  done
fi
curl -fs http://127.0.0.1:1337/parse/health >/dev/null || { cat "$run/server.log"; exit 1; }
echo "backend up: http://127.0.0.1:1337/parse (outbox: $run/outbox.jsonl)"
