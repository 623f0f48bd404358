#!/usr/bin/env python3
"""Writes the game data files base.bin, quest.bin, text.bin, item.bin, s0/s1.bin and a0/a1.bin
into src/main/resources/bin (DataInputStream, big-endian; -32768 = none)."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'bin')
NONE = -32768


class W:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, s):
        d = s.encode('utf-8')
        self.b += struct.pack('>H', len(d)) + d
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(self.b)


# templates: index -> class id (bit 0 of the type flag: the player's attack hits it)
ENEMIES = [2012, 100, 98, 101, 801, 802, 999, 2002, 2004, 2007]
CLASSES = [0, 2012, 100, 722, 727, 5, 2001, 2005, 1002, 50,
           98, 101, 801, 802, 999, 2002, 2004, 2007,
           1, 3, 7, 108, 204, 213, 705, 1000, 2003, 2006, 2009, 2010, 2011,
           998, 2008, 60, 61, 62]
TPL = dict((c, i) for i, c in enumerate(CLASSES))
PLAYER_SHEETS = [0, 4, 9, 45, 46, 47, 48, 49]
COMMON, ICONS = 1, 2                    # ICONS: portraits and item icons


def sheet(t):
    return 0 if t == 0 else 9 + t          # templates 1..35 -> sheets 10..44


# actor records: 51 fields; 15.. are class params
def actor(cls, x, y, flags=0, params=None, facing=1, w=16, h=48):
    t = TPL[cls]
    r = [0] * 51
    r[0], r[1], r[2], r[7], r[8], r[9] = t, sheet(t), flags, facing, x, y
    r[10], r[11], r[12], r[13] = x - w, y - h, x + w, y
    r[50] = -1                              # no shot
    for k, v in (params or {}).items():
        r[k] = v
    return r


def trigger(x, script, key):
    return actor(5, x, 288, params={15: script, 16: key}, w=24, h=80)


def mode1(level=1):
    return {15: level, 22: 20, 23: 20, 24: 30, 25: 10, 26: 10, 27: 0, 28: 50, 29: 10}


def mode3(level, counter, drop):
    p = {15: level, 23: 0}
    for i, v in enumerate([20, 35, 45, 55, 65, 70, 100, 100]):   # cumulative chances 24..31
        p[24 + i] = v
    p.update({32: 0, 33: 0, 34: 0, 35: 0, 36: 50, 37: 0, 38: 10, 39: 10, 40: 20, 41: 20,
              42: 50, 43: 1, 44: 1, 45: 1, 46: 100, 47: counter, 48: drop, 49: 0})
    return p


def pickup(x, y, item):
    # kept in saves (4 | 16), so a taken one stays taken after continue
    return actor(722, x, y, flags=4 | 16, params={15: item})


def hero(proj, spark):
    return actor(0, 48, 288, flags=4, params={15: proj, 16: spark})


def proto(cls=50, params=None):
    # prototypes for Sprite.spawn / GameCanvas.getActor: never auto-spawned (flag 2)
    return actor(cls, 48, 288, flags=2, params=params)


# Map 0 (1920 px wide): hero, continue prompt, village NPC, pickups, two enemies, shrine, exit.
M0 = [None] * 4
M0[0] = hero(2, 3)
M0[1] = actor(2005, 48, 288, flags=4)
M0[2] = proto()                             # hero projectile
M0[3] = proto()                             # hit spark
M0 += [
    actor(727, 200, 288),                   # 4 village chief
    trigger(200, 0, 1),                     # 5 talk to the chief (select key)
    pickup(260, 288, 2),                    # 6 herb (item 1)
    pickup(360, 240, 3),                    # 7 iron ore (item 2), on the platform
    pickup(420, 240, 4),                    # 8 hide (item 3)
    pickup(520, 288, 5),                    # 9 spirit stone (item 4)
    actor(2012, 640, 288, params=mode1(1), facing=-1),   # 10 wolf
    pickup(700, 288, 6),                    # 11 feather (item 5)
    pickup(760, 288, 8),                    # 12 crystal (item 7)
    pickup(900, 288, 9),                    # 13 heal potion (item 8)
    None,                                   # 14 wolf king, set below
    proto(7, {15: 1, 16: 6}),               # 15 drop of the wolf king: bone (item 6)
    pickup(1000, 288, 10),                  # 16 energy potion (item 9)
    pickup(1060, 288, 11),                  # 17 shield potion (item 10)
    pickup(1150, 240, 12),                  # 18 transform potions 11-15
    pickup(1190, 240, 13),
    pickup(1230, 240, 14),
    pickup(1300, 288, 15),
    pickup(1340, 288, 16),
    pickup(1400, 288, 17),                  # 23 courage crystal (stats[24])
    actor(2001, 1500, 288),                 # 24 shrine: heal / soul
    trigger(1500, 2, 0),                    # 25 shrine visit (quest 1)
    actor(1002, 740, 288, flags=4 | 16, params={15: 30}),    # 26 checkpoint (saved), before the hazard
    trigger(1880, 1, 0),                    # 27 exit to map 1
]
M0[14] = actor(100, 960, 288, params=mode3(1, 1, 15), facing=-1)

# Map 1 (960 px wide): every other class once, the wings, the tutorial and the ending.
M1 = [hero(2, 3), actor(2005, 48, 288, flags=4), proto(), proto(), proto()]   # 4: effect
MIN = [actor(2012, 560 + 16 * i, 288, flags=2, params=mode1(1)) for i in range(4)]  # 5..8
M1 += MIN
p802 = {15: 2, 18: 75, 19: 50, 20: 25, 21: 4, 22: 2, 23: 29}   # 23: its special's effect, the blast
p801 = {15: 2, 18: 75, 19: 50, 20: 25, 21: 5, 22: 6, 23: 7, 24: 8, 25: 4, 26: 4}
p98 = {15: 1, 23: 20, 24: 20, 25: 30, 26: 10, 27: 10, 28: 0, 29: 50, 30: 10}
M1 += [
    trigger(100, 1, 0),                     # 9 tutorial
    trigger(160, 2, 0),                     # 10 wings
    actor(98, 220, 288, params=p98),
    actor(101, 240, 200, params={15: 1}),
    actor(801, 300, 288, params=p801),
    actor(802, 340, 288, params=p802),
    actor(999, 380, 288, params={15: 1}),
    actor(2002, 400, 288, params={15: 30}),
    actor(2004, 420, 288),
    actor(2007, 440, 288),
    actor(1, 120, 288), actor(108, 140, 288),
    actor(3, 320, 288, w=80, h=200, params={15: 0, 16: 0, 17: 0, 18: 0, 19: 0, 20: 0, 21: 0}),
    actor(7, 180, 288, params={15: 0, 16: 1}),    # gear pickup
    actor(204, 260, 288), actor(705, 280, 288),
    actor(213, 320, 240, params={15: 0, 16: 1, 17: 20, 18: 2, 19: 0}),
    actor(1000, 360, 288),
    # the bombard kills a hero at or below 50 px above it: it stands under the floor, its
    # bounds reaching up into view; its shots are the proto after the list
    actor(2003, 460, 400, h=200, params={15: 5}),
    actor(2006, 480, 288, params={15: 2, 16: 3, 17: 0, 18: 10}),
    # 29 the blast: a prototype (2) that 802's special brings in; static (4), so it lives out
    # its animation once wherever the view is
    actor(2009, 500, 288, flags=2 | 4, params={15: 10}),
    actor(2010, 520, 288),
    actor(2011, 540, 288, params={15: 6}),
    actor(998, 200, 288, params={15: 5}), actor(2008, 260, 288, params={15: 21}),
    actor(60, 80, 288), actor(61, 90, 288), actor(62, 100, 288),
    trigger(540, 0, 1),                     # the wedding: ending
    trigger(940, 3, 0),                     # back to map 0
    trigger(580, 4, 0),                     # a traveller walks in (region cutscene 0)
    trigger(280, 5, 0),                     # countdown to the wedding
    trigger(500, 6, 0),                     # poison mist: survival timer
    trigger(660, 6, 0),                     # out of the mist: the standby event ends the timer
    trigger(760, 8, 0),                     # the archer's fight (he is in view): camera on him
    trigger(880, 8, 0),                     # past him: the camera is the hero's again
    trigger(240, 7, 0),                     # a fairy joins (companion 60 on the next arrival)
    actor(61, 630, 288, flags=2, params={15: 0}),   # the traveller: focus of region 0 (mode 0)
]
VISITOR = len(M1) - 1
M1.append(actor(100, 820, 288, params=mode3(1, 0, -1), facing=-1))   # the archer: shots, open state
ARCHER = len(M1) - 1
M1.append(actor(61, 560, 288))              # a wedding guest: event and cutscene actor of script 0
GUEST = len(M1) - 1
# Region 0: 3-byte commands {op, a, b}: 0 end, 1 wait a, 2 action a (facing b), 3 speed, 4 state,
# 5 move a, b px, 6 slow motion a. The traveller walks 40 px left in slow motion while the hero
# turns to face him.
R1 = [(15, [(VISITOR, [6, 1, 0, 2, 0, -1] + [5, -4, 0, 1, 1, 0] * 10 + [0, 0, 0])])]
M1[M1.index(actor(2003, 460, 400, h=200, params={15: 5}))][15] = len(M1)
M1[ARCHER][50] = len(M1)
M1.append(proto(2004))                      # the bombard's and the archer's shot (contact damage)


def write_map(m, actors, regions=()):
    w = W().int(0).short(len(actors))
    for r in actors:
        w.short(len(r))
        for v in r:
            w.short(v)
    w.short(len(regions))
    for length, acts in regions:
        w.short(length).byte(len(acts))
        for a, code in acts:
            w.short(a).short(len(code))
            w.b += bytes(v & 255 for v in code)
    w.save('a%d.bin' % m)
    return sorted(set([sheet(r[0]) for r in actors] + PLAYER_SHEETS + [COMMON, ICONS]))


END, DIALOG, CHOICE, IFCHOICE, QUESTS, SETFLAG, IFFLAG, SETQUEST, IFQUEST, GOTOMAP, SAVE, JUMP, \
    IFCOUNT, ENDING, MESSAGE, PAN, REGION, COUNTDOWN, EVENT, CUTSCENE, CAMERA, STANDBY = range(22)


def b(*v):
    return list(v)


def s(v):
    v &= 0xffff
    return [v >> 8, v & 255]


def script(cmds):
    """cmds: list of (label or None, op, args...) ; '@label' args become command indexes."""
    labels = dict((c[0], i) for i, c in enumerate(cmds) if c[0])
    out = []
    for c in cmds:
        code = [c[1]]
        for a in c[2:]:
            if isinstance(a, tuple):          # ('s', value) short
                v = labels[a[1][1:]] if isinstance(a[1], str) else a[1]
                code += s(v)
            else:
                code.append(a & 255)
        out.append(bytes(code))
    return out


def S(v):
    return ('s', v)


def dialog(slot, text_id, variant=0):
    return (DIALOG, 0, S(slot), variant, S(-1), S(text_id))


S0_TEXTS = ['勇士你好。最近野狼很多，村子需要你的帮助。', '进度已保存。',
            '你拜访了神坛。回去告诉村长吧。', '前面是森林，小心野兽。']
S0 = [
    script([  # 0: the village chief
        (None,) + dialog(4, 0),
        (None, CHOICE, 0),
        (None, IFCHOICE, 0, 0, S('@quest')),
        (None, IFCHOICE, 0, 1, S('@forge')),
        (None, IFCHOICE, 0, 2, S('@upgrade')),
        (None, IFCHOICE, 0, 3, S('@save')),
        (None, END),
        ('quest', IFQUEST, 0, 1, S('@check')),
        (None, JUMP, S('@board')),
        ('check', IFCOUNT, 1, S(1), S('@done')),
        (None, JUMP, S('@board')),
        ('done', SETQUEST, 0, 99),
        ('board', QUESTS, 1),
        (None, END),
        ('forge', SETFLAG, S(9), S(1)),
        (None, END),
        ('upgrade', SETFLAG, S(9), S(2)),
        (None, END),
        ('save', SAVE),
        (None,) + dialog(4, 1),
        (None, END),
    ]),
    script([  # 1: exit to map 1
        (None, GOTOMAP, 1, S(48), S(288), 0, 0),
    ]),
    script([  # 2: the shrine visit finishes quest 1
        (None, IFQUEST, 1, 1, S('@visit')),
        (None, END),
        ('visit', SETQUEST, 1, 99),
        (None, MESSAGE, S(2)),
        (None, END),
    ]),
]

S1_TEXTS = ['森林深处就是婚礼的地方。', '按屏幕提示的键来练习操作。', '你得到了翅膀！按#键飞行。',
            '一场恶战之后，终于可以休息了。', '一位旅人从东边走来。', '六十秒内赶到婚礼！',
            '林中毒雾弥漫，快走！', '小精灵愿意跟随你！']
S1 = [
    script([  # 0: the ending; the countdown and the mist stop here
        (None, COUNTDOWN, S(0)),
        (None, SETFLAG, S(5), S(0)),
        (None,) + dialog(-1, 0),
        (None, CHOICE, 1),
        (None, IFCHOICE, 1, 0, S('@go')),
        (None, EVENT, S(GUEST), 1),         # declined: the guest plays action 1 as an event,
        (None, CUTSCENE, S(GUEST), 2),      # then action 2 as a cutscene
        (None, END),
        ('go', PAN, S(480), S(160)),
        (None,) + dialog(-1, 3),
        (None, ENDING),
    ]),
    script([  # 1: tutorial, once
        (None, IFFLAG, S(11), S(0), S('@start')),
        (None, END),
        ('start', MESSAGE, S(1)),
        (None, SETFLAG, S(11), S(4)),       # step 4 (key 4) is done on the key press alone
        (None, END),
    ]),
    script([  # 2: wings, once
        (None, IFFLAG, S(20), S(0), S('@give')),
        (None, END),
        ('give', SETFLAG, S(20), S(1)),
        (None, SETFLAG, S(7), S(1)),
        (None, MESSAGE, S(2)),
        (None, END),
    ]),
    script([  # 3: back to map 0
        (None, GOTOMAP, 0, S(1800), S(288), 0, 0),
    ]),
    script([  # 4: region cutscene, once
        (None, IFFLAG, S(21), S(0), S('@go')),
        (None, END),
        ('go', SETFLAG, S(21), S(1)),
        (None, REGION, 0, S(VISITOR)),
        (None, MESSAGE, S(4)),
        (None, END),
    ]),
    script([  # 5: countdown, once
        (None, IFFLAG, S(22), S(0), S('@go')),
        (None, END),
        ('go', SETFLAG, S(22), S(1)),
        (None, COUNTDOWN, S(60)),
        (None, MESSAGE, S(5)),
        (None, END),
    ]),
    script([  # 6: survival timer (ticks), once; the next trigger ends it by the standby event
        (None, IFFLAG, S(23), S(0), S('@go')),
        (None, IFFLAG, S(23), S(1), S('@out')),
        (None, END),
        ('go', SETFLAG, S(23), S(1)),
        (None, SETFLAG, S(5), S(400)),
        (None, MESSAGE, S(6)),
        (None, END),
        ('out', SETFLAG, S(23), S(2)),
        (None, STANDBY),
        (None, END),
    ]),
    script([  # 7: companion 60 joins, once
        (None, IFFLAG, S(54), S(0), S('@go')),
        (None, END),
        ('go', SETFLAG, S(54), S(1)),
        (None, SETFLAG, S(56), S(1)),
        (None, MESSAGE, S(7)),
        (None, END),
    ]),
    script([  # 8: the archer's fight: the camera watches him from the first trigger to the second
        (None, IFFLAG, S(24), S(0), S('@in')),
        (None, IFFLAG, S(24), S(1), S('@out')),
        (None, END),
        ('in', SETFLAG, S(24), S(1)),
        (None, CAMERA, S(ARCHER)),
        (None, END),
        ('out', SETFLAG, S(24), S(2)),
        (None, CAMERA, S(-1)),
        (None, END),
    ]),
]


def write_scripts(m, texts, scripts):
    w = W().short(len(texts))
    for t in texts:
        w.utf(t).short(0)
    w.short(len(scripts))
    for sc in scripts:
        w.short(len(sc))
        for c in sc:
            w.byte(len(c) - 256 if len(c) > 127 else len(c))
            w.b += c
    w.short(0)                              # no trigger data
    w.save('s%d.bin' % m)


BAG = [  # kind 1, id = index: (type, name, description)
    None,
    (1, '草药', '草药：锻造材料。'), (1, '铁矿', '铁矿：锻造材料。'), (1, '兽皮', '兽皮：锻造材料。'),
    (1, '灵石', '灵石：锻造材料。'), (1, '羽毛', '羽毛：锻造材料。'), (1, '骨片', '骨片：锻造材料。'),
    (1, '水晶', '水晶：升级材料。'),
    (4, '生命药剂', '恢复一半生命，使用吗？'), (4, '能量药剂', '延长变身时间，使用吗？'),
    (4, '护盾药剂', '产生护盾，使用吗？'), (4, '狼药剂', '变身为狼，使用吗？'),
    (4, '蛇药剂', '变身为蛇，使用吗？'), (4, '蛙药剂', '变身为蛙，使用吗？'),
    (4, '水灵药剂', '变身为水灵，使用吗？'), (4, '雷兽药剂', '变身为雷兽，使用吗？'),
]
GEAR = [(0, '铁剑', [(4, 5)]), (1, '皮甲', [(5, 3)])]          # kind 0: (slot, name, bonuses)
START = [(0, '木剑', [(4, 2)]), (1, '布衣', [(5, 1)])]         # kind 2
CRAFT = {
    16: '用草药和铁矿合成生命药剂？', 17: '用兽皮和灵石合成能量药剂？', 18: '用羽毛和骨片合成护盾药剂？',
    19: '合成成功，得到生命药剂！&继续合成吗？', 20: '合成成功，得到能量药剂！&继续合成吗？',
    21: '合成成功，得到护盾药剂！&继续合成吗？', 22: '合成失败！&再试一次吗？', 23: '材料不足！',
    25: '用铁矿和水晶升级生命？&成功率100%', 26: '用兽皮和水晶升级攻击？&成功率100%',
    27: '用灵石和水晶升级防御？&成功率100%', 28: '用骨片和水晶升级暴击？&成功率100%',
    34: '，生命+', 35: '，攻击+', 36: '，防御+', 37: '，暴击+',
    38: '&成功率', 39: '&成功率', 40: '&成功率', 41: '&成功率',
    42: '生命升至', 43: '攻击升至', 44: '防御升至', 45: '暴击升至',
}


def texts_and_items():
    rows = [['', ''] for _ in range(46)]
    for i, it in enumerate(BAG):
        if it:
            rows[i] = [it[2], it[1]]
    for k, v in CRAFT.items():
        rows[k] = [v, '']
    gear_rows = []
    for g in GEAR + START:
        gear_rows.append(len(rows))
        rows.append([g[1] + '：装备。', g[1]])
    w = W().short(len(rows))
    for d, n in rows:
        w.utf(d).utf(n)
    choices = [('村长：需要什么帮助？', ['任务', '锻造', '升级', '存档', '离开']),
               ('要去参加婚礼吗？', ['是', '否'])]
    w.byte(len(choices))
    for prompt, opts in choices:
        w.utf(prompt).short(0).byte(len(opts))
        for o in opts:
            w.utf(o)
    w.save('text.bin')

    w = W()
    for a, c in [(1, 2), (3, 4), (5, 6), (2, 7), (3, 7), (4, 7), (6, 7)]:
        w.short(a).short(c)
    w.byte(3)
    for kind, lst in ((0, GEAR), (1, BAG), (2, START)):
        w.short(len(lst))
        for i, it in enumerate(lst):
            if kind == 1:
                if it is None:
                    w.byte(-1)
                else:
                    w.byte(it[0]).byte(0).short(i).byte(0)
            else:
                row = gear_rows[i + (0 if kind == 0 else len(GEAR))]
                w.byte(0).byte(it[0]).short(row).byte(len(it[2]))
                for st, v in it[2]:
                    w.byte(st).short(v)
    w.save('item.bin')


def quests():
    w = W().short(64)
    for i in range(64):
        w.byte(0)
    w.short(8)                              # kill counters
    qs = [
        (0, '清除野狼', '打败森林里的狼王。', '拜托了，狼王就在东边。', '谢谢你赶走了狼王！',
         35, 50, 14, 100, 2, 2, 0, 1),
        (1, '拜访神坛', '去东边的神坛看看。', '神坛在村子东边。', '神坛还好吗？谢谢你。',
         1, 20, NONE, 0, 8, 2, NONE, 0),
    ]
    w.short(len(qs))
    for q in qs:
        w.byte(q[0])
        for t in q[1:5]:
            w.utf(t)
        for v in q[5:]:
            w.short(v)
    w.byte(1)
    w.byte(2).byte(4).short(0).short(1).short(0).short(0)   # group 1: 2 quests, padded
    w.save('quest.bin')


def main():
    os.makedirs(OUT, exist_ok=True)
    sheets = [write_map(0, M0), write_map(1, M1, R1)]
    write_scripts(0, S0_TEXTS, S0)
    write_scripts(1, S1_TEXTS, S1)
    texts_and_items()
    quests()
    w = W().short(len(CLASSES))
    for c in CLASSES:
        w.short(c).byte(1 if c in ENEMIES or c == 2006 else 0)
    w.short(64).short(64).short(COMMON).short(ICONS)
    styles = [(0, 0), (1, 1), (2, 2)]
    w.byte(len(styles))
    for c, f in styles:
        w.byte(c).byte(f)
    w.byte(len(sheets))
    for ids in sheets:
        w.byte(len(ids))
        for i in ids:
            w.short(i)
    w.save('base.bin')


main()
