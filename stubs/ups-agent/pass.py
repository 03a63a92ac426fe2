#!/usr/bin/python3 -S
# Stand-in for the UPS network card: snmpd "pass" script serving the UPS-MIB and the vendor subtree.
# Usage (by snmpd): pass.py VALUES -g OID | -n OID | -s OID TYPE VALUE
# VALUES holds lines "OID TYPE VALUE"; GET and GETNEXT answer from it, SET rewrites the line.
import os
import sys

TYPES = {"integer": "integer", "gauge": "gauge", "counter": "counter", "timeticks": "timeticks",
         "string": "string", "octet": "string", "objectid": "objectid", "ipaddress": "ipaddress"}


def key(oid):
    return [int(x) for x in oid.strip(".").split(".") if x]


def load(path):
    values = {}
    with open(path) as f:
        for line in f:
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            parts = line.split(" ", 2)
            values[parts[0].strip(".")] = (parts[1], parts[2] if len(parts) > 2 else "")
    return values


def answer(oid, entry):
    print("." + oid)
    print(entry[0])
    print(entry[1])


def main():
    path, op, oid = sys.argv[1], sys.argv[2], sys.argv[3].strip(".")
    values = load(path)
    if op == "-g":
        if oid in values:
            answer(oid, values[oid])
    elif op == "-n":
        after = [o for o in values if key(o) > key(oid)]
        if after:
            nxt = min(after, key=key)
            answer(nxt, values[nxt])
    elif op == "-s":
        kind, value = TYPES.get(sys.argv[4], sys.argv[4]), " ".join(sys.argv[5:])
        if oid not in values:
            print("not-writable")
            return
        if kind != values[oid][0]:
            print("wrong-type")
            return
        if sys.argv[4] == "octet":
            # snmpd hands a string that is not plain ASCII over as hex bytes
            value = bytes.fromhex(value).decode("utf-8", "replace")
        with open(path) as f:
            lines = f.read().split("\n")
        for i, line in enumerate(lines):
            if line.split(" ", 1)[0].strip(".") == oid:
                lines[i] = "%s %s %s" % (line.split(" ", 1)[0], kind, value)
        with open(path + ".tmp", "w") as f:
            f.write("\n".join(lines))
        os.replace(path + ".tmp", path)


main()
