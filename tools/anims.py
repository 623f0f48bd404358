#!/usr/bin/env python3
"""Writes the animation banks /bin/amn.bin and /bin/uires.bin and the placeholder images /img/*.png.

Bank format (DataInputStream, big-endian), read by ResourceLoader.load:
  short n                      ids in the file (0..n-1)
  short t                      animation descriptions shared by the ids
  t x { byte A                 animations
        A x { byte F           frames
              F x { byte ticks; byte event; short body[4]; short attack[4] } } }
                               boxes l,t,r,b from the foot point; event: frame event code, 0 = none
  n x { byte desc; int color } per id: its description, its placeholder colour (0xRRGGBB)

Frame events (Sprite.frameEvent) sit only where the shipped actors' code waits for them; the sheet
ids are gamedata.py's (template t draws with sheet 9 + t).
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

BODY = (-12, -48, 12, 0)
ATTACK = (0, -40, 40, -8)


# description -> {animation: [(ticks, event) per frame]}; animations not listed: 6 frames of 2 ticks
EVENTS = [
    {},
    # the hero (sheet 0): 3 (strike flash on a hit) on the ground combo 19-24 and its finishers 10, 11
    dict((a, [(2, 3)] * 6) for a in (10, 11, 19, 20, 21, 22, 23, 24)),
    # the shooter's open actions 8-10 (class 100, sheet 11): 11 fires the shot, one tick long
    dict((a, [(2, 0)] * 3 + [(1, 11)] + [(2, 0)] * 2) for a in (8, 9, 10)),
    # the 802 boss's special, action 6 (sheet 22): 6 highlight on, 4 flash, 10 highlight off
    {6: [(2, 0), (2, 6), (2, 4), (2, 0), (2, 10), (2, 0)]},
]
SHEET_EVENTS = {0: 1, 11: 2, 22: 3}


def bank(count, hue_step, descs, sheets):
    out = struct.pack('>hh', count, len(descs))
    for events in descs:
        out += struct.pack('>b', 32)
        for a in range(32):
            frames = events.get(a, [(2, 0)] * 6)
            out += struct.pack('>b', len(frames))
            for ticks, event in frames:
                out += struct.pack('>bb', ticks, event) + struct.pack('>4h', *BODY) + struct.pack('>4h', *ATTACK)
    for i in range(count):
        out += struct.pack('>bi', sheets.get(i, 0), hsv(i * hue_step % 360))
    return out


def hsv(h):
    """Bright colour of hue h (degrees) as 0xRRGGBB."""
    x = int(255 * (1 - abs((h / 60.0) % 2 - 1)))
    r, g, b = [(255, x, 0), (x, 255, 0), (0, 255, x), (0, x, 255), (x, 0, 255), (255, 0, x)][h // 60 % 6]
    return r << 16 | g << 8 | b


def png(name, w, h, pixel):
    """pixel(x, y) -> (r, g, b, a); writes /img/<name>.png as 8-bit RGBA."""
    raw = b''.join(b'\x00' + b''.join(struct.pack('BBBB', *pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    with open(os.path.join(ROOT, 'img', name + '.png'), 'wb') as f:
        f.write(data)


def gradient(top, bottom, h):
    def pixel(x, y):
        t = y / float(h - 1)
        return tuple(int(a + (b - a) * t) for a, b in zip(top, bottom)) + (255,)
    return pixel


def framed(fill, edge, w, h):
    def pixel(x, y):
        if x < 2 or y < 2 or x >= w - 2 or y >= h - 2:
            return edge + (255,)
        return fill + (255,)
    return pixel


# 5x7 digits 0..9, drawn at 2x into 10x14 cells (DrawUtil.drawText reads cells glyphWidth = 10 wide)
DIGITS = ['01110 10001 10011 10101 11001 10001 01110', '00100 01100 00100 00100 00100 00100 01110',
          '01110 10001 00001 00010 00100 01000 11111', '11110 00001 00001 01110 00001 00001 11110',
          '00010 00110 01010 10010 11111 00010 00010', '11111 10000 11110 00001 00001 10001 01110',
          '00110 01000 10000 11110 10001 10001 01110', '11111 00001 00010 00100 01000 01000 01000',
          '01110 10001 10001 01110 10001 10001 01110', '01110 10001 10001 01111 00001 00010 01100']


def digits(color):
    rows = [d.split() for d in DIGITS]

    def pixel(x, y):
        cell, cx, cy = x // 10, x % 10 // 2, y // 2
        if cy < 7 and rows[cell][cy][cx] == '1':
            return color + (255,)
        return (0, 0, 0, 0)
    return pixel


def arrow(x, y):
    # 12x16, pointing left: filled where |y - 7.5| <= x / 1.5
    return (255, 220, 40, 255) if abs(y - 7.5) <= x / 1.5 + 0.5 else (0, 0, 0, 0)


def main():
    os.makedirs(os.path.join(ROOT, 'bin'), exist_ok=True)
    os.makedirs(os.path.join(ROOT, 'img'), exist_ok=True)
    with open(os.path.join(ROOT, 'bin', 'amn.bin'), 'wb') as f:
        f.write(bank(64, 47, EVENTS, SHEET_EVENTS))
    with open(os.path.join(ROOT, 'bin', 'uires.bin'), 'wb') as f:
        f.write(bank(16, 71, EVENTS[:1], {}))
    png('beijing', 240, 320, gradient((20, 30, 60), (0, 0, 10), 320))
    png('fengmian', 240, 320, gradient((40, 60, 120), (120, 40, 20), 320))
    png('sp', 160, 80, framed((230, 230, 240), (40, 60, 160), 160, 80))
    png('cp', 160, 80, framed((240, 230, 210), (160, 60, 40), 160, 80))
    png('cg1', 240, 130, gradient((60, 90, 150), (20, 20, 40), 130))
    png('cg2', 240, 130, gradient((150, 60, 40), (30, 10, 10), 130))
    png('cg3', 240, 130, gradient((60, 140, 80), (10, 30, 10), 130))
    png('choose', 12, 16, arrow)
    colors = [(255, 255, 255), (255, 230, 60), (255, 80, 60), (80, 230, 80), (90, 160, 255), (255, 150, 40),
              (80, 230, 230)]
    for i, c in enumerate(colors):
        png('num%d' % (i + 1), 100, 14, digits(c))


if __name__ == '__main__':
    main()
