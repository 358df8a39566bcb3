#!/usr/bin/env python3
# Stand-in for the 8-channel servo/PWM controller board: no board is here, so this plain stand-in
# plays it on a pseudo-terminal linked at the given path (default /dev/ttyUSB0), so that the
# program's serial jobs run. It keeps each channel's value and limits, answers every command with
# one line, and prints each command it takes on its standard output.
# Usage: python3 stubs/controller.py [/dev/ttyUSB0]
import os, pty, signal, sys, tty

path = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB0"
master, slave = pty.openpty()
tty.setraw(master)
tty.setraw(slave)
if os.path.lexists(path):
    os.remove(path)
os.symlink(os.ttyname(slave), path)


def stop(signum, frame):
    if os.path.islink(path):
        os.remove(path)
    sys.exit(0)


signal.signal(signal.SIGTERM, stop)
signal.signal(signal.SIGINT, stop)

val, low, up = [255] * 8, [0] * 8, [255] * 8
ch = 0


def answer(cmd):
    # One reply line a command; the program hides lines whose second character is R or U
    global ch
    print(cmd, flush=True)
    op, arg = cmd[:2], cmd[2:-1]
    if cmd == "#":
        return "#OK CH%d" % ch
    if cmd == "!":
        val[:], low[:], up[:] = [255] * 8, [0] * 8, [255] * 8
        return "RESET"
    if cmd == "SE.":
        return "8 CHANNELS"
    if cmd == "XX.":
        return "BYE"
    try:
        n = int(arg)
    except ValueError:
        return "BAD " + cmd
    if op == "PT" and 0 <= n < 8:
        ch = n
        return "CH%d" % ch
    for name, arr in (("PV", val), ("SL", low), ("SU", up)):
        if op == name:
            arr[ch] = n
            return "CH%d %s%d" % (ch, {"PV": "V", "SL": "LL", "SU": "UL"}[op], n)
    return "BAD " + cmd


buf = ""
while True:
    try:
        buf += os.read(master, 1024).decode("ascii", "replace")
    except OSError:
        break
    while buf:
        if buf[0] in "#!":
            cmd, buf = buf[0], buf[1:]
        elif "." in buf:
            cmd, buf = buf[:buf.index(".") + 1], buf[buf.index(".") + 1:]
        else:
            break
        os.write(master, (answer(cmd) + "\n").encode())
stop(0, None)
