"""Writers for the game's own data formats, shared by the resource generators in this folder.

Every file is written into src/main/resources (resources are read beside the MIDlet M, in the
default package). Values are big-endian, as DataInputStream reads them."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    with open(path, 'wb') as f:
        f.write(data)


def utf(text):
    """A string as DataOutputStream.writeUTF writes it."""
    b = text.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, rgb):
    """A plain RGB PNG of one colour."""
    row = b'\0' + bytes(rgb) * width
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def image_block(width, height, palette, pixels):
    """One block of an image pack: width, height, palette index, an unused byte, the palette
    indices row by row, then the Adler-32 of the stored rows and the CRC-32 of the IDAT chunk that
    GameCanvas.buildPngImage assembles around them."""
    rows = b''.join(b'\0' + pixels[y * width:(y + 1) * width] for y in range(height))
    n = len(rows)
    adler = struct.pack('>I', zlib.adler32(rows) & 0xffffffff)
    idat = b'\x78\xda\x01' + struct.pack('<HH', n, n ^ 0xffff) + rows + adler
    crc = struct.pack('>I', zlib.crc32(b'IDAT' + idat) & 0xffffffff)
    return struct.pack('>BBbB', width, height, palette, 0) + pixels + adler + crc


def image_pack(blocks):
    """u8 count, count x u16 absolute offsets, then each block as s16 length + bytes, in order."""
    offset = 1 + 2 * len(blocks)
    table = b''
    body = b''
    for b in blocks:
        table += struct.pack('>H', offset + len(body))
        body += struct.pack('>h', len(b)) + b
    return struct.pack('>B', len(blocks)) + table + body


def pack_name(pack):
    """The file GameCanvas.loadImageData reads for a pack number."""
    return '/%d' % pack if pack <= 0 or pack >= 10 else '/0%d' % pack


def midi(notes):
    """A format-0 MIDI file playing the given note numbers one after the other."""
    track = b''
    for n in notes:
        track += b'\x00\x90' + bytes([n, 64]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)
