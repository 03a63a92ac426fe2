#!/usr/bin/env python3
"""Stand-in for IRMS outlet units on a serial line: answers the IRMS serial protocol as
com.galberio.nsio.IrmsSerialProtocol speaks it, on one end of a pty pair made with socat.

Start (the other end, /dev/ttyIRMS0, is the port to choose in the IRMS tools Setup dialog; its list
offers /dev/tty* links):
    socat pty,raw,echo=0,link=/dev/ttyIRMS0 pty,raw,echo=0,link=/tmp/irms-unit &
    python3 stubs/irms-unit/irms_unit.py /tmp/irms-unit --units 0-7 --state irms-state.json --log irms-unit.log

Frames from the host: address byte 0x85+unit, a command letter, fields as pairs of upper-case
hex digits, then four hex digits of checksum (sum of the bytes before it, 16 bits).
Queries carry only address and letter; the unit answers with address, letter, fields, checksum:
    '3' (74 chars)  power A/B, the two 16-bit words read as current A/B (250000 / word),
                    8 outlet levels (24-bit, amperes = int(sqrt(raw) * 31 / 200) / 10),
                    off mask, line-B mask
    '?' (22 chars)  hole count A/B, line status (bit 0 blackout A, bit 1 blackout B), outlet
                    status, phase shift in 11-degree steps, threshold I (16 bits), hole threshold
    'V' (46 chars)  label of 20 characters
Commands, answered with address and letter only:
    'a' off mask, line-B mask           switches the 8 outlets (off / on A / on B)
    'r' outlet mask, shutdown s, restore switches the masked outlets off after shutdown seconds
                                        and back after restore seconds (bit 15: minutes)
    'n' one byte                        query, only logged
The state (per unit: label, powers, currents, outlets with line and amperes, line status) is
kept in the JSON file given with --state, read again whenever the file changes (a test or a
try may edit it) and written after every command. Every frame received is logged, one line
each: "<time> unit=<n> cmd=<letter> data=<fields> sum=ok|bad".
"""
import argparse
import json
import math
import os
import select
import sys
import termios
import time
import tty

COMMAND_LENGTHS = {'a': 8, 'r': 14, 'n': 6}


def default_unit(n):
    return {
        'label': 'IRMS unit %d' % n,
        'powerA': 1200,
        'powerB': 800,
        'currentA': 50,
        'currentB': 50,
        'outlets': [{'line': 'A' if i % 2 == 0 else 'B', 'amps': round(0.5 + i * 0.3, 1)} for i in range(8)],
        'blackoutA': False,
        'blackoutB': False,
        'phaseShift': 0,
        'thresholdI': 16,
        'holeThreshold': 10,
    }


def checksum(data):
    return ('%04X' % (sum(data) & 0xFFFF)).encode()


def hex_byte(v):
    return ('%02X' % (v & 0xFF)).encode()


def hex_word(v):
    return ('%04X' % (v & 0xFFFF)).encode()


def frame(address, letter, fields):
    body = bytes([address]) + letter.encode() + fields
    return body + checksum(body)


def power_word(watts):
    # powerA = (int) (word * 0.12)
    w = int(math.ceil(watts / 0.12))
    while int(w * 0.12) > watts:
        w -= 1
    while int(w * 0.12) < watts:
        w += 1
    return min(w, 0xFFFF)


def current_word(value):
    # currentA = 250000 / word; 0 reads back as 0
    if value <= 0:
        return 0
    return min(250000 // value, 0xFFFF)


def level_raw(amps):
    # level = (int) (sqrt(raw) * 31 / 200), shown as level / 10
    level = int(round(amps * 10))
    if level <= 0:
        return 0
    raw = int(math.ceil((level * 200.0 / 31.0) ** 2))
    while int(math.sqrt(raw) * 31.0 / 200.0) > level:
        raw -= 1
    while int(math.sqrt(raw) * 31.0 / 200.0) < level:
        raw += 1
    return min(raw, 0xFFFFFF)


class Units:
    def __init__(self, units, state_path, log_path):
        self.units = units
        self.state_path = state_path
        self.log_path = log_path
        self.state_mtime = None
        self.state = {str(n): default_unit(n) for n in units}
        self.pending = []  # (time, unit, outlet mask, 'off' or saved lines)
        if state_path and os.path.exists(state_path):
            self.reload()
        else:
            self.save()

    def reload(self):
        if not self.state_path or not os.path.exists(self.state_path):
            return
        mtime = os.stat(self.state_path).st_mtime_ns
        if mtime == self.state_mtime:
            return
        try:
            with open(self.state_path) as f:
                loaded = json.load(f)
        except ValueError:
            return  # being written; keep the last state
        for key, unit in loaded.items():
            merged = default_unit(int(key))
            merged.update(unit)
            self.state[key] = merged
        self.state_mtime = mtime

    def save(self):
        if not self.state_path:
            return
        tmp = self.state_path + '.tmp'
        with open(tmp, 'w') as f:
            json.dump(self.state, f, indent=1)
        os.replace(tmp, self.state_path)
        self.state_mtime = os.stat(self.state_path).st_mtime_ns

    def log(self, text):
        line = time.strftime('%Y-%m-%dT%H:%M:%S') + ' ' + text
        print(line, flush=True)
        if self.log_path:
            with open(self.log_path, 'a') as f:
                f.write(line + '\n')

    def masks(self, unit):
        off = b = 0
        for i, outlet in enumerate(unit['outlets']):
            if outlet['line'] == 'off':
                off |= 1 << i
            elif outlet['line'] == 'B':
                b |= 1 << i
        return off, b

    def reply(self, n, letter):
        unit = self.state[str(n)]
        address = 0x85 + n
        if letter == '3':
            fields = hex_word(power_word(unit['powerA'])) + hex_word(power_word(unit['powerB']))
            fields += hex_word(current_word(unit['currentA'])) + hex_word(current_word(unit['currentB']))
            for outlet in unit['outlets']:
                raw = level_raw(outlet['amps']) if outlet['line'] != 'off' else 0
                fields += hex_byte(raw >> 16) + hex_byte(raw >> 8) + hex_byte(raw)
            off, b = self.masks(unit)
            fields += hex_byte(off) + hex_byte(b)
        elif letter == '?':
            status = (1 if unit['blackoutA'] else 0) | (2 if unit['blackoutB'] else 0)
            shift = unit['phaseShift'] // 11 if unit['phaseShift'] else 1
            fields = hex_byte(0) + hex_byte(0) + hex_byte(status) + hex_byte(self.masks(unit)[0])
            fields += hex_byte(shift) + hex_word(unit['thresholdI']) + hex_byte(unit['holeThreshold'])
        elif letter == 'V':
            label = (unit['label'] + ' ' * 20)[:20]
            fields = b''.join(hex_byte(ord(c)) for c in label)
        else:
            fields = b''
        if fields:
            return frame(address, letter, fields)
        return bytes([address]) + letter.encode()

    def command(self, n, letter, data):
        unit = self.state[str(n)]
        if letter == 'a':
            off, b = int(data[0:2], 16), int(data[2:4], 16)
            for i, outlet in enumerate(unit['outlets']):
                outlet['line'] = 'off' if off >> i & 1 else ('B' if b >> i & 1 else 'A')
        elif letter == 'r':
            mask, shutdown, restore = int(data[0:2], 16), int(data[2:6], 16), int(data[6:10], 16)
            restore = (restore & 0x7FFF) * 60 if restore & 0x8000 else restore
            now = time.time()
            self.pending.append((now + shutdown, n, mask, 'off'))
            self.pending.append((now + shutdown + restore, n, mask, 'restore'))
            unit['schedule'] = {'mask': mask, 'shutdown': shutdown, 'restore': restore}
        self.save()

    def run_pending(self):
        now = time.time()
        due = [p for p in self.pending if p[0] <= now]
        self.pending = [p for p in self.pending if p[0] > now]
        for _, n, mask, action in sorted(due):
            unit = self.state[str(n)]
            for i, outlet in enumerate(unit['outlets']):
                if mask >> i & 1:
                    if action == 'off':
                        outlet['saved'] = outlet['line']
                        outlet['line'] = 'off'
                    else:
                        outlet['line'] = outlet.pop('saved', outlet['line'])
            self.log('unit=%d shutdown/restore %s mask=%02X' % (n, action, mask))
        if due:
            self.save()


def main():
    parser = argparse.ArgumentParser(description='IRMS outlet units on a serial line')
    parser.add_argument('port', help='unit end of the pty pair, e.g. /tmp/irms-unit')
    parser.add_argument('--units', default='0', help='answering unit numbers, e.g. 0,2 or 0-7')
    parser.add_argument('--state', help='JSON file with the units\' state')
    parser.add_argument('--log', help='file that gets one line per frame received')
    args = parser.parse_args()
    units = set()
    for part in args.units.split(','):
        lo, _, hi = part.partition('-')
        units.update(range(int(lo), int(hi or lo) + 1))
    sim = Units(sorted(units), args.state, args.log)

    fd = os.open(args.port, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    attrs = termios.tcgetattr(fd)
    attrs[3] &= ~termios.ECHO
    termios.tcsetattr(fd, termios.TCSANOW, attrs)
    sim.log('listening on %s for units %s' % (args.port, ','.join(map(str, sorted(units)))))

    buf = b''
    while True:
        ready, _, _ = select.select([fd], [], [], 0.2)
        sim.run_pending()
        if not ready:
            continue
        try:
            chunk = os.read(fd, 256)
        except OSError:
            time.sleep(0.2)  # host end not open yet
            continue
        buf += chunk
        while buf:
            if not 0x85 <= buf[0] <= 0x8C:
                buf = buf[1:]  # not an address byte
                continue
            if len(buf) < 2:
                break
            letter = chr(buf[1])
            need = 2 + COMMAND_LENGTHS.get(letter, 0)
            if len(buf) < need:
                break
            msg, buf = buf[:need], buf[need:]
            n = msg[0] - 0x85
            data = msg[2:need - 4] if need > 2 else b''
            ok = need == 2 or checksum(msg[:need - 4]) == msg[need - 4:]
            sim.log('unit=%d cmd=%s data=%s sum=%s' % (n, letter, data.decode('latin-1'), 'ok' if ok else 'bad'))
            if n not in units or not ok:
                continue
            sim.reload()
            if letter in COMMAND_LENGTHS:
                sim.command(n, letter, data.decode('latin-1'))
            os.write(fd, sim.reply(n, letter))


if __name__ == '__main__':
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
