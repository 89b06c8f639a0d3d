#!/usr/bin/env bash
# Stops the backend that start.sh started: parse-server, then PostgreSQL.
run="${TOYFI_BACKEND_DIR:-/tmp/toyfi-backend}"
[ -f "$run/server.pid" ] && kill "$(cat "$run/server.pid")" 2>/dev/null; rm -f "$run/server.pid"
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
[ -f "$run/pg/PG_VERSION" ] && runuser -u postgres -- "$pgbin/pg_ctl" -D "$run/pg" -m fast stop >/dev/null 2>&1
exit 0
