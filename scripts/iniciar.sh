#!/usr/bin/env bash
# Starts the program: Firebird (creating the database only if it is missing), then ERP_PCP.
set -euo pipefail
cd "$(dirname "$0")/.."

scripts/banco.sh --se-faltar
exec mvn -q -B compile exec:java -Dexec.mainClass=br.com.torsalio.modulos.pcp.ERP_PCP "$@"
