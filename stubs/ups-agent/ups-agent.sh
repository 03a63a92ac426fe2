#!/bin/sh
# Stand-in for the UPS network card: Debian's snmpd (packages snmpd, snmp) on ADDR:PORT with its
# own config (no system config), answering .1.3.6.1.2.1.33 (UPS-MIB) and .1.3.6.1.4.1.5491 (vendor)
# through pass.py from a values file (communities: public read, private write, SNMPv1/v2c).
#   ups-agent.sh start PORT [VALUES [ADDR]]   VALUES defaults to values.txt beside this script (SETs
#                                             rewrite it), ADDR to 127.0.0.1 (any loopback address)
#   ups-agent.sh stop PORT
# A trap: snmptrap -v1 -c public 127.0.0.1:TRAPPORT .1.3.6.1.2.1.33.2 127.0.0.1 6 1 100 \
#           .1.3.6.1.2.1.1.3.0 t 100 .1.3.6.1.6.3.1.1.4.1.0 o .1.3.6.1.2.1.33.2 \
#           .1.3.6.1.2.1.33.1.2.3.0 i 12 .1.3.6.1.2.1.33.1.2.2.0 i 30
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=$2
dir=${TMPDIR:-/tmp}/ups-agent-$port
case "$1" in
start)
    values=$(realpath "${3:-$here/values.txt}")
    addr=${4:-127.0.0.1}
    mkdir -p "$dir"
    cat > "$dir/snmpd.conf" <<EOF
rocommunity public 127.0.0.1
rwcommunity private 127.0.0.1
pass .1.3.6.1.2.1.33 /usr/bin/python3 -S $here/pass.py $values
pass .1.3.6.1.4.1.5491 /usr/bin/python3 -S $here/pass.py $values
EOF
    MIBS= SNMP_PERSISTENT_DIR="$dir" /usr/sbin/snmpd -C -c "$dir/snmpd.conf" -r -p "$dir/snmpd.pid" \
        -Lf "$dir/snmpd.log" "udp:$addr:$port"
    i=0
    until snmpget -v1 -c public -r0 -t0.2 -On "$addr:$port" .1.3.6.1.2.1.33.1.1.5.0 >/dev/null 2>&1; do
        i=$((i + 1))
        if [ $i -gt 50 ]; then echo "snmpd did not answer on port $port" >&2; exit 1; fi
        sleep 0.1
    done
    ;;
stop)
    if [ -f "$dir/snmpd.pid" ]; then
        pid=$(cat "$dir/snmpd.pid")
        kill "$pid" 2>/dev/null || true
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.1; done
    fi
    rm -rf "$dir"
    ;;
*)
    echo "usage: $0 start PORT [VALUES [ADDR]] | stop PORT" >&2
    exit 2
    ;;
esac
