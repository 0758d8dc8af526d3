#!/usr/bin/env bash
# The project's test command: a fresh database, a display (Xvfb on a free display when DISPLAY isn't set),
# then the Maven tests (arguments go to mvn). The exit code is the tests' result.
set -euo pipefail
cd "$(dirname "$0")/.."

scripts/banco.sh

# Printing: CUPS with the cups-pdf printer as the default, so a print job ends as a PDF in ~/PDF.
if ! lpstat -r 2>/dev/null | grep -q "^scheduler is running"; then
	cupsd
	for _ in $(seq 50); do lpstat -r 2>/dev/null | grep -q "^scheduler is running" && break; sleep 0.2; done
fi
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpstat -d 2>/dev/null | grep -q ": PDF$" || lpadmin -d PDF

if [ -z "${DISPLAY:-}" ]; then
	# Xvfb picks a free display itself (-displayfd): a leftover socket of an ended server is no display.
	numero=$( mktemp )
	Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3>"$numero" >/tmp/xvfb.log 2>&1 &
	xvfb=$!
	trap 'kill $xvfb 2>/dev/null || true; rm -f "$numero"' EXIT
	for _ in $(seq 50); do [ -s "$numero" ] && break; sleep 0.2; done
	[ -s "$numero" ] || { echo "testes.sh: Xvfb não subiu" >&2; exit 1; }
	export DISPLAY=":$( tr -d '[:space:]' < "$numero" )"
fi

mvn -B test "$@"
