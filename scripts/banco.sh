#!/usr/bin/env bash
# Starts Firebird 3 (if it isn't running), sets SYSDBA's password to masterkey and makes a fresh
# database from the schema. Run as root.
#   scripts/banco.sh              drops and recreates the database
#   scripts/banco.sh --se-faltar  only starts Firebird and creates the database if it is missing
set -euo pipefail
cd "$(dirname "$0")/.."

BANCO=/var/lib/firebird/3.0/data/datasystem.fdb
SCHEMA=src/main/resources/erp/banco/datasystem.sql
SENHAS=/etc/firebird/3.0/SYSDBA.password
SENHA=masterkey

porta_ok() { ( exec 3<>/dev/tcp/127.0.0.1/3050 ) 2>/dev/null; }
isql() { isql-fb -b -q -user SYSDBA -password "$SENHA" "$@"; }

if ! porta_ok; then
	mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
	runuser -u firebird -- /usr/sbin/fbguard -daemon -forever
	for _ in $(seq 60); do porta_ok && break; sleep 0.5; done
	porta_ok || { echo "banco.sh: Firebird não respondeu na porta 3050" >&2; exit 1; }
fi

# The Debian package leaves a random password in $SENHAS.
if ! gsec -user SYSDBA -password "$SENHA" -display >/dev/null 2>&1; then
	antiga=$( . "$SENHAS"; echo "$ISC_PASSWORD" )
	gsec -user SYSDBA -password "$antiga" -modify SYSDBA -pw "$SENHA"
fi
sed -i "s/^ISC_PASSWORD=.*/ISC_PASSWORD=\"$SENHA\"/" "$SENHAS"

if [ -e "$BANCO" ]; then
	[ "${1:-}" = "--se-faltar" ] && exit 0
	echo "DROP DATABASE;" | isql "localhost:$BANCO"
fi
echo "CREATE DATABASE 'localhost:$BANCO' USER 'SYSDBA' PASSWORD '$SENHA' PAGE_SIZE 8192 DEFAULT CHARACTER SET ISO8859_1;" | isql
isql -ch UTF8 -i "$SCHEMA" "localhost:$BANCO"
echo "banco.sh: banco $BANCO criado de $SCHEMA"
