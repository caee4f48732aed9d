#!/usr/bin/env python3
# Stand-in for the GRBL controller board (homing on): a pseudo-terminal at the path
# given as the one argument. It prints each command line it receives, and ^X for a reset.
import os, pty, re, sys, tty

master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(sys.argv[1]):
    os.remove(sys.argv[1])
os.symlink(os.ttyname(slave), sys.argv[1])
print("ready", flush=True)

state, pos, feed, line = "Alarm", {"X": 0.0, "Y": 0.0, "Z": 0.0}, 0.0, b""


def reply(text):
    os.write(master, (text + "\r\n").encode())


while True:
    for c in os.read(master, 1024):
        if c == ord("?"):
            reply("<%s|MPos:%.3f,%.3f,%.3f|FS:%g,0>" % (state, pos["X"], pos["Y"], pos["Z"], feed))
        elif c == 0x18:
            print("^X", flush=True)
            state, line = "Alarm", b""
            reply("Grbl 1.1h ['$' for help]")
        elif c != ord("\n"):
            line += bytes([c])
        else:
            command, line = line.decode().strip(), b""
            print(command, flush=True)
            words = dict(re.findall(r"([A-Z])([-\d.]+)", command))
            if command == "$H":
                state, pos = "Idle", dict.fromkeys(pos, 0.0)
            elif command == "$X":
                state = "Idle"
            elif state == "Alarm":
                reply("error:9")
                continue
            elif words.get("G") == "1":
                pos.update((k, float(v)) for k, v in words.items() if k in pos)
            feed = float(words.get("F", feed))
            reply("ok")
