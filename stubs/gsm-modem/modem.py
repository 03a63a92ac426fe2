#!/usr/bin/env python3
# Stand-in for the GSM modem that app.config.SmsSender drives over a serial port.
"""Answers AT commands on one end of a pseudo-terminal pair made with socat, as a GSM modem in text
mode with echo off does: OK to each command, the "> " prompt to AT+CMGS=, then after the text
(ended by Ctrl-Z) a message reference and OK. Each message is appended to the record file as one
line: number<TAB>text, the text's line breaks written as \\n.

    socat pty,raw,echo=0,link=/dev/ttyGSM0 pty,raw,echo=0,link=/tmp/gsm-modem &
    python3 stubs/gsm-modem/modem.py /tmp/gsm-modem /tmp/sms.txt

then pick /dev/ttyGSM0 as GSM port in Preferences > SMS (the port list offers /dev/tty* links).
The program may open and close its end as often as it likes; the script runs until stopped.
"""
import os
import sys
import time


def main():
    path, record = sys.argv[1], sys.argv[2]
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    buf = b""
    number = None
    reference = 0
    while True:
        try:
            data = os.read(fd, 1024)
        except OSError:
            data = b""
        if not data:
            # the program closed its end: wait for it to open it again
            time.sleep(0.1)
            continue
        buf += data
        while True:
            if number is not None:
                if b"\x1a" not in buf:
                    break
                text, buf = buf.split(b"\x1a", 1)
                reference += 1
                with open(record, "a") as out:
                    out.write(number + "\t" + text.decode("latin-1").replace("\r", "").replace("\n", "\\n") + "\n")
                os.write(fd, b"\r\n+CMGS: %d\r\n\r\nOK\r\n" % reference)
                number = None
                continue
            if b"\r" not in buf:
                break
            line, buf = buf.split(b"\r", 1)
            command = line.strip().decode("latin-1")
            if not command:
                continue
            if command.upper().startswith("AT+CMGS="):
                number = command[8:].strip('"')
                os.write(fd, b"\r\n> ")
            elif command.upper().startswith("AT"):
                os.write(fd, b"\r\nOK\r\n")
            else:
                os.write(fd, b"\r\nERROR\r\n")


if __name__ == "__main__":
    main()
