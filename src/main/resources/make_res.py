#!/usr/bin/env python3
"""Writes the game's binary resources into res/ next to this script (standard library only).

Every resource is loaded as /res/<name>.png whatever it holds (ResourceLoader.resourcePath).
Written here: blank indexed PNGs, acf animations (SpriteAnimator.loadWithPalette), maps
(MapScene.load), indexed tables (UiUtil.loadIndexedTable/readRecord) and two MIDI files.
The scripts in res/ are hand-written text files and are not touched.  Run: python3 make_res.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "res")


def put(name, data):
    with open(os.path.join(RES, name + ".png"), "wb") as f:
        f.write(data)


def u8(v): return struct.pack(">B", v)
def s16(v): return struct.pack(">h", v)
def str8(s): b = s.encode("utf-8"); return u8(len(b)) + b
def str16(s): b = s.encode("utf-8"); return struct.pack(">H", len(b)) + b


# ---- images: 8-bit indexed PNG, one palette entry (a PLTE for PngImage.loadShifted to shift)
def png(w, h, rgb, alpha=255):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    body = chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    body += chunk(b"PLTE", struct.pack(">I", rgb)[1:])
    if alpha < 255:
        body += chunk(b"tRNS", u8(alpha))
    body += chunk(b"IDAT", zlib.compress(b"\0" * ((w + 1) * h), 9)) + chunk(b"IEND", b"")
    return b"\x89PNG\r\n\x1a\n" + body


GREY, BLUE, RED, GOLD, DARK = 0x808080, 0x3060C0, 0xC03030, 0xE0B040, 0x202830
# Sizes: nine-patches divide the width by 8 (UiUtil.drawNinePatch), ui_titleborder by 2, ui4 by 3,
# ui_title is 12 frames high, key/keyfont/mapsign 2 columns, uikillnum 10, ui_num2 11,
# ui_abc 3 columns, ui_font 3 rows, ui_icon 4 columns: 48x24 covers all but ui_title.
IMAGES = {
    "logo1": (120, 60, BLUE), "logo4": (120, 60, GOLD), "ui1026": (48, 24, GREY),
    "ui_bg": (48, 48, DARK), "ui1010": (48, 24, GREY), "ui_title": (48, 96, GOLD),
    "ui_titleborder": (48, 24, GOLD), "ui_button": (48, 24, BLUE), "ui_border1": (48, 24, GREY),
    "ui_menubutton": (96, 24, BLUE), "ui4": (48, 24, GREY), "ui_exit": (48, 24, RED),
    "ui1027": (48, 24, DARK), "ui_arrow": (16, 16, GOLD), "ui_m10": (96, 24, GREY),
    "ui_m11": (240, 100, DARK), "ui_m12": (240, 100, BLUE), "ui_m13": (240, 100, GOLD),
    "ui_m14": (96, 24, GREY), "ui_load": (160, 12, RED), "ui1023": (200, 40, GOLD),
    "ui_fillblood": (48, 8, RED), "ui_dropShadow": (48, 8, DARK), "ui_hero": (48, 48, BLUE),
    "ui_blood": (48, 8, RED), "ui_namebg": (48, 16, DARK), "ui_hdbg": (96, 24, DARK),
    "ui_xc": (48, 24, GREY), "ui_flwx": (8, 8, GOLD), "ui_key": (48, 24, GREY),
    "ui_keyfont": (48, 24, GOLD), "uikillnum": (80, 12, GOLD), "ui_taizi": (48, 48, BLUE),
    "ui_abc": (48, 24, GOLD), "ui_font": (48, 24, GREY), "ui_num2": (88, 12, GOLD),
    "ui_icon": (48, 24, GOLD), "ui_mapsign": (16, 8, RED),
    # names coming from data: level title, NPC portrait, shadow, map tile sheet
    "ui_lvtitle": (96, 24, GOLD), "ui_npc1": (48, 48, GREY), "ui_shadow": (24, 8, DARK, 128),
    "tile1": (16, 16, 0x406030),
}


# ---- animations: <afile> (acf header), <afile>00 (pieces, palette 0 intensity 0), <afile>00_ (sheet)
# Track 0 and 1 are plain frames, track 2 carries an attack rectangle (hitsOnFrame/inAttackRange).
def anim(name, w, h, rgb, actions):
    tracks = b""
    for t in range(3):
        tracks += s16(w) + s16(h) + s16(-w // 2) + s16(-h) + s16(w // 2) + s16(0)
        tracks += u8(1) + u8(1) + s16(-w // 2 - 24) + s16(-h) + s16(w // 2 + 24) + s16(0) if t == 2 else u8(0)
    acts = b""
    for aid, frames in actions:
        acts += s16(aid) + s16(-w // 2) + s16(-h) + s16(w // 2) + s16(0) + u8(len(frames)) + s16(len(frames))
        acts += b"".join(s16(t) + u8(0) + s16(0) + s16(0) + u8(0) + u8(1) for t in frames)
    pieces = s16(3) + b"".join(s16(1) + u8(0) + u8(0) + u8(1) for t in range(3))
    put(name, s16(0x7E72) + u8(0) + s16(3) + tracks + u8(len(actions)) + acts + pieces)
    put(name + "00", s16(3) + b"".join(s16(t) + s16(1) + s16(0) + s16(0) + s16(w) + s16(h) + s16(0) + s16(0)
                                       for t in range(3)))
    put(name + "00_", png(w, h, rgb))


def ids(*groups):
    return [i for g in groups for i in g]


FX = [(0, [0, 1])]
WALK = [0, 1]
HIT = [0, 2, 1]
HERO = ([(i, WALK) for i in ids(range(1, 5), range(11, 15), range(21, 25), range(31, 35), [141],
                                range(51, 55), range(61, 65))] +
        [(i, HIT) for i in ids(range(71, 75), range(81, 85), range(91, 95), range(101, 105))])
# Actor rows: 501 stand, 511 walk, 521 hurt, 531 attack (skill 1, showType 3), 541 death
MONSTER = [(i, HIT if 531 <= i < 535 else WALK) for i in ids(*(range(b, b + 4) for b in range(501, 545, 10)))]
ANIMS = {
    "kaichangdonghua": (64, 64, GOLD, [(0, [0, 1] * 8)]),     # splash ends on its last frame
    "ahuixue": (8, 12, RED, [(0, [0, 1] * 5 + [0])]),          # floating digits 0-9 and '-'
    "zhujue": (24, 40, BLUE, HERO),                            # the hero, set by game.initGame
    "guaiwu1": (24, 32, RED, MONSTER), "guaiwu2": (24, 32, 0x80A040, MONSTER),
    "guaiwu3": (40, 48, 0x800080, MONSTER),
    "npc1": (24, 40, GREY, [(i, WALK) for i in ids(range(501, 505), range(511, 515))]),
    "xiangzi": (24, 20, GOLD, [(0, [0]), (1, [1])]),          # chest: aid 0 shut, 1 open
}
for n in ("ahongsehuomiao", "lansehuomiao", "tishi", "zhan", "bishatexiao_", "dajiguangxiao",
          "xuanyun", "shengjiguangxiao", "adie", "shenglguoguan", "pingjia",
          "guoguanshibai", "chengjiudacheng", "wuqidiaoluo", "yinliang", "yaoping"):  # last 3: drops
    ANIMS[n] = (16, 16, GOLD, FX)
ANIMS["bishatexiao_"] = (160, 120, GOLD, [(0, [2, 1, 2])])  # the special's effect: its hit frames' box is the reach
ANIMS["huoqiu"] = ANIMS["ajianshi"] = (16, 16, GOLD, [(0, [2, 1, 2])])  # fireball, arrow: they hit on frames 0 and 2


# ---- indexed tables: column names, record count, index blocks (s32 key, u16 record no, sorted),
# record lengths, then '@'-separated UTF-8 records
def table(name, cols, rows, indexed):
    head = u8(len(cols)) + b"".join(str8(c) for c in cols) + struct.pack(">HB", len(rows), len(indexed))
    blocks = b""
    for c in indexed:
        keys = sorted((int(r[cols.index(c)]), n) for n, r in enumerate(rows))
        block = b"".join(struct.pack(">iH", k, n) for k, n in keys)
        head += u8(cols.index(c)) + struct.pack(">H", len(block))
        blocks += block
    recs = ["@".join(str(v) for v in r).encode("utf-8") for r in rows]
    put(name, head + blocks + b"".join(struct.pack(">H", len(r)) for r in recs) + b"".join(recs))


def tables():
    item = ["id", "name", "type", "desc", "imgIndex", "buyPrice", "sellPrice", "takeWay"]
    # takeWay bits: 1 shop kind 1, 2 shop kind 2, 4 drops/boxes
    # carttonName: the drop's animation (BattleScreen.addDrop)
    table("drug", item + ["useLv", "canUse", "carttonName", "fieldNameEx1", "fieldValue1"], [
        [1, "金创药", 5, "恢复100点生命", 0, 100, 50, 4, 1, 1, "yaoping", "hp+", 100],
        [2, "大还丹", 5, "生命全满", 1, 300, 150, 4, 1, 1, "yaoping", "hpFull", 1],
        [3, "怒气丹", 5, "怒气全满", 2, 200, 100, 4, 1, 1, "yaoping", "anger", 1],
        [4, "铁甲符", 5, "防御提升", 3, 150, 75, 0, 1, 1, "yaoping", "dp+", 10],
        # silver shop (ShopScreen kind 2): buy() acts by slot: +ap, +dp, +hp, rage, full hp, hp+
        [5, "攻击石", 7, "永久增加10点攻击力", 0, 500, 0, 2, 1, 1, "", "apBase+", 10],
        [6, "防御石", 7, "永久增加5点防御力", 1, 500, 0, 2, 1, 1, "", "dpBase+", 5],
        [7, "生命石", 7, "永久增加50点生命", 2, 500, 0, 2, 1, 1, "", "hpBase+", 50],
        [8, "怒气丹", 5, "怒气补满", 2, 200, 0, 2, 1, 1, "", "anger", 1],
        [9, "大还丹", 5, "生命补满", 1, 300, 0, 2, 1, 1, "", "hpFull", 1],
        [10, "金创药", 5, "增加200点生命", 0, 100, 0, 2, 1, 1, "", "hp+", 200],
        # mall (ShopScreen kind 1, prices in yuan): RewardDispatch.finish acts by slot
        [11, "两万银两", 7, "立即获得20000银两", 0, 2, 0, 1, 1, 1, "", "", 0],
        [12, "天怒轮刃", 7, "终极神器,天怒轮刃", 1, 2, 0, 1, 1, 1, "", "", 0],
        [13, "无限怒气", 7, "怒气永远满槽", 2, 2, 0, 1, 1, 1, "", "", 0],
        [14, "无限魅惑", 7, "魅惑冷却时间永久为零", 3, 2, 0, 1, 1, 1, "", "", 0],
    ], ["id", "type", "takeWay"])
    table("equip", item + ["quality", "addAp", "addDp", "skillID", "maxLv", "heroResID", "fy", "maxFy",
                           "masteryNeed", "attr"], [
        [1, "木剑", 3, "初始兵器", 0, 100, 50, 4, 1, 10, 0, 6, 3, "zhujue", 1, 3, 50, 0],
        [2, "铁剑", 3, "锋利的铁剑", 1, 500, 250, 6, 2, 25, 5, 6, 3, "zhujue", 2, 3, 80, 1],
        [3, "玄铁刀", 3, "沉重的宝刀", 2, 900, 450, 5, 3, 40, 10, 6, 3, "zhujue", 3, 3, 120, 2],
        [4, "天怒轮刃", 3, "终极神器", 3, 1500, 750, 4, 4, 60, 15, 6, 3, "zhujue", 4, 3, 150, 3],
    ], ["id", "type", "takeWay"])
    table("equiplv", ["armid", "armlv", "attr", "fy", "masteryNeed"],
          [[a, l, a - 1 + 10 * l, a + l, 50 * (l + 1)] for a in (1, 2, 3, 4) for l in (1, 2, 3)], ["armid", "armlv"])
    table("skill", ["id", "name", "type", "desc", "actionId", "afile", "showType", "coolTime", "hurtRate",
                    "hurtFinal", "speed", "loseMagic", "userLv", "takeWay", "allFrameNum", "keyFrame", "keyType"], [
        [1, "劈砍", 9, "近身攻击", 531, "", 3, 1500, 100, 5, 3, 0, 1, 4, 3, 1, 0],
        [2, "火球", 9, "远程火球", 531, "huoqiu", 0, 4000, 120, 10, 3, 10, 1, 4, 2, 1, 0],
        # 5: the hero's charm (key 1): keyType 4 holds every enemy for hurtRate effect loops
        [5, "魅惑", 9, "迷惑全部敌人", 0, "dajiguangxiao", 0, 30000, 40, 0, 3, 20, 1, 4, 2, 1, 4],
        # 6: the weapons' special (key 3, full rage): hits the enemies its effect reaches
        [6, "必杀", 9, "重创身边敌人", 0, "bishatexiao_", 0, 0, 100, 150, 3, 0, 1, 4, 3, 1, 0],
    ], ["id", "takeWay"])
    table("monster", ["objectId", "name", "afile", "aid", "hp", "hpTotal", "ap", "dp", "hit", "dodge",
                      "speed", "lv", "exp", "aiType", "headPicName", "shadowID", "skill1ID", "skill2ID",
                      "distance", "dropType"], [
        [6, "山贼", "guaiwu1", 501, 400, 400, 15, 4, 10, 5, 2, 1, 20, 0, "ui_npc1", "ui_shadow", 1, "", 100, 2],
        [2, "弓手", "guaiwu2", 501, 300, 300, 15, 2, 10, 10, 2, 2, 30, 2, "ui_npc1", "ui_shadow", 2, "", 100, 2],
        [3, "山大王", "guaiwu3", 501, 1200, 1200, 60, 8, 15, 5, 2, 5, 200, 0, "ui_npc1", "ui_shadow", 1, 2, 120, 1],
    ], ["objectId"])
    # columns by position (MapScene.spawnObjects): 0 map id, 1 objectId, 2 limit, 3 count now,
    # 4 max alive, 5-7 copied to the monster under their names, 8 batch, 9-12 spawn rect, 13-14 runtime
    table("distribute", ["id", "objectId", "total", "count", "maxAlive", "lv", "exp", "dodge", "batch",
                         "x", "y", "w", "h", "killed", "spawned"], [
        [1, 6, 4, 2, 2, 1, 20, 5, 1, 40, 90, 160, 70, 0, 0],
        [1, 2, 2, 1, 1, 2, 30, 10, 1, 40, 90, 160, 70, 0, 0],
        [2, 6, 4, 2, 2, 2, 25, 5, 1, 40, 100, 160, 100, 0, 0],
        [2, 2, 4, 2, 2, 3, 35, 10, 1, 40, 100, 160, 100, 0, 0],
        [41, 2, 2, 1, 1, 3, 35, 10, 1, 40, 160, 160, 60, 0, 0],
    ], ["id"])
    table("herolv", ["lv", "hpBase", "apBase", "dpBase", "nextLvExp"],
          [[l, 300 + 50 * l, 100 + 10 * l, 10 + 3 * l, 100 * l * l] for l in range(1, 7)], ["lv"])
    # background is the level name PageView draws between the arrows, music its goal line
    table("level", ["level", "title", "background", "music", "description", "mapId", "firstMapId", "mapCount"], [
        [1, "ui_lvtitle", "第一关 山道", "击退山贼", "山贼占据了山道，太子奉命前去剿灭。", 1, 1, 2],
        [2, "ui_lvtitle", "第二关 山寨", "击败山大王", "山贼的首领就在山寨深处。", 41, 41, 1],
    ], ["level"])
    table("chengjiu", ["id", "name", "desc", "award", "progress"],
          [[i + 1] + r for i, r in enumerate([  # row i+1 is Hero.unlockAchievement(i), its award and getStat(i)
              ["初露锋芒", "击败50个敌人", "100银两", 50], ["百战之师", "击败200个敌人", "200银两", 200],
              ["连击高手", "累计连击100次", "攻击力+10", 100], ["连击大师", "累计连击300次", "攻击力+20", 300],
              ["神秘成就", "尚未开放", "生命+100", 1], ["收藏家", "拥有4把武器", "1000银两", 4],
              ["富甲一方", "拥有3000银两", "100银两", 3000], ["魅惑新手", "施放魅惑10次", "防御力+50", 10],
              ["魅惑大师", "魅惑状态下击败10个敌人", "魅惑冷却减少", 10]])], ["id"])
    table("attributeex", ["id", "groupID", "name", "randMin", "randMax", "randomFlag", "value"],
          [[i + 1, i // 4 + 1, n, 1, 5 + i, 1, 0] for i, n in enumerate(
              ("stolenHp", "addAp", "addDp", "hpSpeed", "hpMaxAdd", "ignoreDp", "igonreAp", "addCoin"))], ["id"])  # the names WeaponBlessScreen shows
    table("fuyuan", ["id", "price", "successPro"], [[i, 100 * i, 90 - 15 * i] for i in range(1, 6)], ["id"])


# ---- maps: 15x24 tiles of 16 px (240x384: a continued game puts the hero at (37,368), Hero.load),
# all walkable, one tile sheet
def ent(oid, etype, x, y, w, h, name="", res="", script="", aid=0, props=""):
    b = u8(oid) + u8((0x80 if name else 0) | (0x40 if script else 0) | etype)
    b += (str8(name) if name else b"") + (str8(res) if etype < 6 else b"")
    b += s16(x) + s16(y) + s16(w) + s16(h) + (str8(script) if script else b"")
    # objects with an animation get their body as trigger rect (pleft, ptop, pwidth, pheight:
    # Widget.padding, used by getBounds, BoxTrigger.canOpen and NpcObject.onStart)
    body = 0 < etype < 6
    b += u8((0x80 if props else 0) | (0x20 if body else 0) | 0x10) + (s16(aid) if body else b"")
    b += s16(-w // 2) + s16(-h) + s16(w) + s16(h) if body else b""
    return b + (str16(props) if props else b"")


def mapfile(mid, script, objects, monsters=(), props=""):
    cols, rows = 15, 24
    layers = u8(0x10) + s16(0) + s16(0) + s16(cols) + s16(rows) + s16(0) * (cols * rows) + str16("")
    for mode, objs in ((2, objects), (3, monsters)):
        layers += u8(mode) + s16(len(objs)) + str16("") + b"".join(objs)
    head = b"\0" * 5 + u8(0) + u8(mid) + u8(1) + str8("m%d" % mid) + s16(cols) + s16(rows) + u8(16) + u8(16)
    head += str8(script) + u8(3) + b"\xff" * ((cols * rows + 7) // 8) + u8(0) + str16("tile1|0") + str16(props)
    put("m%d" % mid, head + layers + b"\0")  # trailing pad byte: see MapScene.readString


def maps():
    rect = "forHero=1"  # MapEventRect: only the hero triggers it
    # chests are looked up on layer 2, NPCs on the monster layer 3 (Hero.interact); a saved object
    # (types 2-4) has an objectId no other map's saved object uses: one record serves every map
    # (MapScene.loadObjects)
    mapfile(1, "m1s", [
        ent(5, 3, 190, 200, 24, 20, "", "xiangzi", "", 0),
        ent(4, 6, 120, 24, 96, 24, "", "", "exit1", 0, rect),
    ], [ent(2, 2, 60, 200, 24, 40, "老者", "npc1", "npc1", 501, "headPicName=ui_npc1")])
    # m2: arrows from the sides (map event 12) and a hostage to escort (Hostage, type 10)
    mapfile(2, "m2s", [ent(4, 6, 60, 24, 80, 24, "", "", "pass", 0, rect)], [
        ent(9, 10, 150, 250, 24, 40, "人质", props="afile=npc1|aid=501|pleft=-12|ptop=-40|pwidth=24|pheight=40"),
    ], "dropFlyType=12")
    # m41: fireballs (map event 11)
    mapfile(41, "m41s", [ent(4, 6, 120, 24, 96, 24, "", "", "pass", 0, rect)], [
        ent(3, 4, 120, 120, 40, 48, "山大王", "guaiwu3", "boss", 501,
            "hp=400|hpTotal=400|ap=20|dp=8|hit=90|dodge=5|speed=2|lv=5|exp=200|skill1ID=1|headPicName=ui_npc1"),
    ], "dropFlyType=11")


# ---- sounds: header chunk (format 0, one track, 96 ticks) and one note
def midi():
    track = b"\x00\xc0\x00\x00\x90\x3c\x40\x60\x80\x3c\x40\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


if __name__ == "__main__":
    os.makedirs(RES, exist_ok=True)
    for n, v in IMAGES.items():
        put(n, png(*v))
    for n, v in ANIMS.items():
        anim(n, *v)
    tables()
    maps()
    put("w_start", midi())
    put("w_bg", midi())
