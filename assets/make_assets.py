#!/usr/bin/env python3
"""Makes the files the game reads from its jar, in src/main/resources, from the plain text sources
beside this script: strings.txt (the texts of the language packs) and archives.txt (sprites, palettes,
the tutorial script and the levels). The art is missing: pictures are blank, sprites carry only the
frame boxes and animation timings of the SpriteRenderer stand-in's format, sounds are silent MIDI.
Run from the project's root: python3 assets/make_assets.py"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def archive(entries):
    """u16 LE count (entries + an end marker), u32 LE offsets from the data start, then the data."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


def sprite(spec):
    """A SpriteRenderer entry from 'm=WxH,..  f=N*WxH@X:Y,..  a=LEN*DUR,..' (each part optional)."""
    parts = dict(p.split('=', 1) for p in spec.split())
    modules = [tuple(map(int, m.split('x'))) for m in parts.get('m', '1x1').split(',')]
    frames = []
    for f in parts.get('f', '1x1').split(','):
        count, _, box = f.rpartition('*')
        size, _, at = box.partition('@')
        w, h = map(int, size.split('x'))
        x, y = map(int, at.split(':')) if at else (-(w // 2), -(h // 2))
        frames += [(x, y, w, h)] * int(count or 1)
    anims = [tuple(map(int, (a + '*1').split('*')[:2])) for a in parts['a'].split(',')] if 'a' in parts else []
    data = bytes([len(modules)]) + b''.join(bytes([w, h]) for w, h in modules)
    data += bytes([len(frames)]) + b''.join(struct.pack('bbBB', *f) for f in frames)
    data += bytes([len(anims)])
    for length, duration in anims:
        data += bytes([length]) + b''.join(bytes([i % len(frames), duration]) for i in range(length))
    return data


def numbers(text):
    return bytes(int(n) & 0xFF for n in text.split())


def png(width, height):
    """A blank (white) picture."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + b'\xff' * 3 * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def silent_midi():
    """Format 0, one track holding only its end, one beat after the start."""
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00'


def strings():
    texts = {}
    for line in open(os.path.join(HERE, 'strings.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            key, text = line.rstrip('\n').split('\t', 1)
            texts[int(key)] = text.replace('\\n', '\n').encode('latin-1')
    data, ends = b'', []
    for i in range(max(texts) + 1):
        data += texts.get(i, b'') + b'\0'
        ends.append(len(data))
    return data, struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)


def main():
    os.makedirs(OUT, exist_ok=True)
    files, name = {}, None
    for line in open(os.path.join(HERE, 'archives.txt'), encoding='utf-8'):
        line = line.split('#')[0].strip()
        if not line:
            continue
        kind, _, rest = line.partition(' ')
        if kind == 'archive':
            name = rest.strip()
            files[name] = []
        else:
            files[name].append(sprite(rest) if kind == 'sprite' else numbers(rest))
    texts, index = strings()
    for lang in range(6):
        files['s%d' % lang] = [texts, index] + files['map']
    del files['map']
    files['snd'] = [silent_midi()] * 32
    for name, entries in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(archive(entries))
    with open(os.path.join(OUT, 'g'), 'wb') as f:
        f.write(png(96, 64))
    with open(os.path.join(OUT, 'p'), 'wb') as f:
        f.write(png(90, 15))


main()
