#!/usr/bin/env python3
"""Writes src/main/resources/bin/map.bin (tile maps 0 and 1) and the silent
placeholder music src/main/resources/music/0.mid .. 6.mid.

map.bin, big-endian: u16 map count, then per map: u8 id, u16 cols, u16 rows,
cols*rows u8 tile codes row by row (0 empty, 10 solid, 13 hazard, 17 one-way
platform, 8/9/12 ground edges)."""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
EMPTY, SOLID, HAZARD, PLATFORM = 0, 10, 13, 17


def room(cols, rows=20):
    t = [[EMPTY] * cols for _ in range(rows)]
    for r in (18, 19):
        for c in range(cols):
            t[r][c] = SOLID
    for r in range(18):
        t[r][0] = SOLID
        t[r][cols - 1] = SOLID
    return t


def map0():
    t = room(120)
    for c in range(50, 53):
        t[18][c] = HAZARD
    for c in list(range(20, 28)) + list(range(70, 78)):
        t[15][c] = PLATFORM
    return t


def map1():
    return room(60)


def pack(maps):
    out = struct.pack('>H', len(maps))
    for mid, t in maps:
        out += struct.pack('>BHH', mid, len(t[0]), len(t))
        out += bytes(code for row in t for code in row)
    return out


def silent_midi():
    # Format 0, one track, 96 ticks per beat; the track holds only an end-of-track
    # event 11520 ticks (one minute at the default tempo) in, so a loop is not a spin.
    track = bytes([0xDA, 0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(os.path.join(ROOT, 'bin'), exist_ok=True)
    os.makedirs(os.path.join(ROOT, 'music'), exist_ok=True)
    with open(os.path.join(ROOT, 'bin', 'map.bin'), 'wb') as f:
        f.write(pack([(0, map0()), (1, map1())]))
    for n in range(7):
        with open(os.path.join(ROOT, 'music', '%d.mid' % n), 'wb') as f:
            f.write(silent_midi())


if __name__ == '__main__':
    main()
