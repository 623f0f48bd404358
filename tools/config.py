#!/usr/bin/env python3
"""Writes src/main/resources/bin/80.bin, the config GameCanvas.loadConfig reads (DataInputStream):
a byte count N, N signed bytes ([0] splash "sp" on, [1] splash "cp" on, [2] extraMode: carrier
portal), a byte count M, then M strings in writeUTF form (2-byte length + UTF-8) for the About pages."""
import os
import struct

CONFIG = [1, 1, 0]  # splash sp on, splash cp on, extraMode off

ABOUT = [
    "横版动作角色扮演游戏",
    "版本：1.0",
    "方向键或2/4/6/8：移动",
    "5键或中键：攻击、确定",
    "0键：特殊技能",
    "1/3/7/9：斜向出招",
    "*键：任务  #键：飞行",
    "左软键：菜单",
    "右软键：背包、返回",
]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def main():
    out = bytearray([len(CONFIG)])
    out += struct.pack(">%db" % len(CONFIG), *CONFIG)
    out += struct.pack(">b", len(ABOUT))
    for s in ABOUT:
        out += utf(s)
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "bin", "80.bin")
    with open(path, "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
