#!/bin/sh
# Starts what the pricer and its tests need on this machine, as root; safe to run again:
# PostgreSQL on 127.0.0.1:5666 with the anthstocks schema, the folders under /var/log/Yalgo,
# and the key store of the ticker stand-in (stubs/ticker.p12).
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/bin/pg_createcluster ] || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VERSION *pricer " || pg_createcluster -p 5666 "$VERSION" pricer
pg_lsclusters -h | grep -q "^$VERSION *pricer .*online" || pg_ctlcluster "$VERSION" pricer start
runuser -u postgres -- psql -q -p 5666 -v ON_ERROR_STOP=1 \
    -c "alter user postgres password 'DB_PASSWORD_PLACEHOLDER'"
runuser -u postgres -- psql -q -p 5666 -v ON_ERROR_STOP=1 < src/main/resources/anthstocks.sql
mkdir -p /var/log/Yalgo/pricer /var/log/Yalgo/ramdisk
[ -f stubs/ticker.p12 ] || keytool -genkeypair -alias ws.kite.trade -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=ws.kite.trade -ext SAN=dns:ws.kite.trade -storetype PKCS12 \
    -keystore stubs/ticker.p12 -storepass tickerpass
