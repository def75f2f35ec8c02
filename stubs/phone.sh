#!/usr/bin/env bash
# Starts the phone stand-in (local.tomas.stubs.PhoneStandIn, with the sample store in stubs/phone)
# behind socat on a pseudo-terminal at LINK, which the project then opens as its serial port.
# Usage: phone.sh LINK [COMMAND...]: with a command, runs it once LINK is there, then stops the
# stand-in and exits with the command's status; without one, runs until stopped.
set -e
here=$(cd "$(dirname "$0")" && pwd)
link=$1
shift
[ -d "$here/target/classes" ] || { echo "stubs are not built: run mvn -B verify first" >&2; exit 1; }
phone=(socat "PTY,link=$link,raw,echo=0" "EXEC:java -cp $here/target/classes local.tomas.stubs.PhoneStandIn $here/phone")
[ $# -gt 0 ] || exec "${phone[@]}"
"${phone[@]}" &
trap "kill $! 2>/dev/null" EXIT
for i in $(seq 100); do [ -e "$link" ] && break; sleep 0.1; done
"$@"
