#!/usr/bin/env bash
# Installs PostGIS, starts PostgreSQL if needed and (re)creates the example database "ads_example".
set -euo pipefail
cd "$(dirname "$0")"
contrib=/usr/share/postgresql/15/contrib/postgis-3.3
if [ ! -f "$contrib/postgis.sql" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15-postgis-3 >/dev/null
fi
pg_isready -q -h 127.0.0.1 -p 5432 || pg_ctlcluster --skip-systemctl-redirect 15 main start
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
psql="psql -q -X -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres"
$psql -d postgres -c "DROP DATABASE IF EXISTS ads_example" -c "CREATE DATABASE ads_example"
$psql -d ads_example -c "CREATE EXTENSION postgis" -f sample.sql >/dev/null
