#!/usr/bin/env python3
"""Writes the app's made-up data: assets/autovisio.db (Russian titles), assets/en_autovisio.db
(English titles, same ids), assets/brands_im.zip (<brand id>.png logos) and the update server's
data folder stubs/update_data/ (see stubs/update_server.py). Deterministic (fixed seed).
Run from the repo: python3 tools/make_assets.py

Schema: DBOpenHelper's seven CREATE TABLE statements, user_version 1, android_metadata.
gas.latitude holds the EAST coordinate (22..40), gas.longitude the NORTH one (44..52), as text.

Other tests rely on these:
(a) city _id 1 (region _id 1) has its centre at north 50.45 / east 30.52, with at least 25
    stations within +-0.003 degrees of it (map test: location there, zoom 15, 20 markers);
(b) the brand with the highest _id has no stations (the "no stations" row);
(c) region 1 has stations of each quality -1, 0 and 1;
(d) the favourite table is empty;
(e) asset stations 1 and 2 name http://autovisio.example:80/photos/1.jpg and 2.jpg in image_big,
    and stubs/update_data/photos/ holds those two files.
The update data set is small (40 stations, 3 regions, 4 brands) so an update is observable.
"""
import json, os, random, sqlite3, struct, zipfile, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
PHOTO = 'http://autovisio.example:80/photos/%d.jpg'

SCHEMA = [
    "CREATE TABLE gas (_id INTEGER, title TEXT, brand_id INTEGER, region_id INTEGER, city_id INTEGER, address TEXT, quality INTEGER, latitude TEXT, longitude TEXT, zoom INTEGER, image_small TEXT, image_big TEXT, favourite INTEGER);",
    "CREATE TABLE regions (_id INTEGER, title TEXT);",
    "CREATE TABLE cities (_id INTEGER, title TEXT, region_id INTEGER);",
    "CREATE TABLE brands (_id INTEGER, title TEXT, image_small TEXT, image_big TEXT);",
    "CREATE TABLE ratings_get_regional (brand_id INTEGER, region_id INTEGER, votes INTEGER);",
    "CREATE TABLE ratings_get_national (brand_id INTEGER, votes INTEGER);",
    "CREATE TABLE favourite (_id INTEGER, title TEXT, brand_id INTEGER, region_id INTEGER, city_id INTEGER, address TEXT, quality INTEGER, latitude TEXT, longitude TEXT, zoom INTEGER, image_small TEXT, image_big TEXT, favourite INTEGER);",
]

REGIONS = [('Киевская область', 'Kyiv region'), ('Львовская область', 'Lviv region'),
           ('Харьковская область', 'Kharkiv region'), ('Одесская область', 'Odesa region'),
           ('Днепропетровская область', 'Dnipro region'), ('Полтавская область', 'Poltava region'),
           ('Винницкая область', 'Vinnytsia region'), ('Черниговская область', 'Chernihiv region'),
           ('Херсонская область', 'Kherson region'), ('Волынская область', 'Volyn region')]
# (ru, en, north, east) per region; the first city of region 1 is city 1 (requirement a)
CITIES = [[('Киев', 'Kyiv', 50.45, 30.52), ('Бровары', 'Brovary', 50.51, 30.79), ('Белая Церковь', 'Bila Tserkva', 49.80, 30.11)],
          [('Львов', 'Lviv', 49.84, 24.03), ('Дрогобыч', 'Drohobych', 49.35, 23.51), ('Стрый', 'Stryi', 49.26, 23.85)],
          [('Харьков', 'Kharkiv', 49.99, 36.23), ('Изюм', 'Izium', 49.21, 37.26), ('Лозовая', 'Lozova', 48.89, 36.32)],
          [('Одесса', 'Odesa', 46.48, 30.72), ('Измаил', 'Izmail', 45.35, 28.84), ('Балта', 'Balta', 47.94, 29.62)],
          [('Днепр', 'Dnipro', 48.46, 35.05), ('Кривой Рог', 'Kryvyi Rih', 47.91, 33.39), ('Павлоград', 'Pavlohrad', 48.53, 35.87)],
          [('Полтава', 'Poltava', 49.59, 34.55), ('Кременчуг', 'Kremenchuk', 49.07, 33.42)],
          [('Винница', 'Vinnytsia', 49.23, 28.47), ('Умань', 'Uman', 48.75, 30.22)],
          [('Чернигов', 'Chernihiv', 51.49, 31.29), ('Нежин', 'Nizhyn', 51.05, 31.89)],
          [('Херсон', 'Kherson', 46.64, 32.62), ('Каховка', 'Kakhovka', 46.81, 33.48)],
          [('Луцк', 'Lutsk', 50.75, 25.33), ('Ковель', 'Kovel', 51.21, 24.71)]]
# the last brand has no stations (requirement b)
BRANDS = [('Нафтоград', 'Naftograd'), ('Бензолюкс', 'Benzolux'), ('Степной', 'Stepnoy'),
          ('Дорожник', 'Dorozhnik'), ('Колос', 'Kolos'), ('Магистраль', 'Magistral'),
          ('Виток', 'Vitok'), ('Новая АЗС', 'New station')]
STREETS = [('ул. Шевченко', 'Shevchenko st.'), ('просп. Победы', 'Peremohy ave.'),
           ('ул. Садовая', 'Sadova st.'), ('Окружная дорога', 'Ring road'),
           ('ул. Заводская', 'Zavodska st.'), ('трасса М-05', 'M-05 highway')]
COLOURS = [(220, 40, 40), (40, 160, 60), (40, 80, 220), (230, 200, 30),
           (150, 60, 190), (30, 190, 200), (240, 130, 20), (110, 110, 110)]


def png(rgb, size=32):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * size) * size
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write_zip(path, files):
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in files:
            z.writestr(zipfile.ZipInfo(name, (2013, 1, 1, 0, 0, 0)), data)


def make_data(rnd, regions, cities, brands, count, near_centre):
    """Returns (regions, cities, brands, gas, regional, national) as rows of (ru, en) dicts."""
    reg = [{'id': i + 1, 'title': r} for i, r in enumerate(regions)]
    cit, cid = [], 0
    for ri, group in enumerate(cities):
        for ru, en, n, e in group:
            cid += 1
            cit.append({'id': cid, 'title': (ru, en), 'region_id': ri + 1, 'n': n, 'e': e})
    bra = [{'id': i + 1, 'title': b, 'image_small': '', 'image_big': ''} for i, b in enumerate(brands)]
    gas = []
    for i in range(count):
        # the first stations sit at city 1's centre, then every city gets one, then random cities
        c = cit[0] if i < near_centre else cit[i - near_centre] if i < near_centre + len(cit) else rnd.choice(cit)
        spread = 0.0025 if i < near_centre else 0.12
        b = rnd.randrange(len(bra) - 1)  # never the last brand
        s = rnd.randrange(len(STREETS))
        num = rnd.randint(1, 150)
        gid = i + 1
        gas.append({'id': gid, 'title': ('%s АЗС №%d' % (brands[b][0], gid), '%s station No. %d' % (brands[b][1], gid)),
                    'brand_id': b + 1, 'region_id': c['region_id'], 'city_id': c['id'],
                    'address': ('%s, %s, %d' % (c['title'][0], STREETS[s][0], num), '%s, %s %d' % (c['title'][1], STREETS[s][1], num)),
                    'quality': (i % 3) - 1 if i < 3 else rnd.choice((-1, 0, 0, 1, 1)),
                    'x': '%.6f' % (c['e'] + rnd.uniform(-spread, spread)),
                    'y': '%.6f' % (c['n'] + rnd.uniform(-spread, spread)),
                    'zoom': rnd.randint(4, 8), 'image_small': '',
                    'image_big': PHOTO % gid if gid in (1, 2) or gid % 400 == 0 else ''})
    regional = [{'brand_id': b['id'], 'region_id': r['id'], 'votes': rnd.randint(0, 500)} for r in reg for b in bra]
    national = [{'brand_id': b['id'], 'votes': rnd.randint(100, 5000)} for b in bra]
    return reg, cit, bra, gas, regional, national


def lang(row, k):
    return {key: (v[k] if isinstance(v, tuple) else v) for key, v in row.items() if key not in ('n', 'e')}


def write_db(path, data, k, locale):
    reg, cit, bra, gas, regional, national = data
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE android_metadata (locale TEXT)')
    db.execute('INSERT INTO android_metadata VALUES (?)', (locale,))
    for sql in SCHEMA:
        db.execute(sql)
    db.executemany('INSERT INTO regions VALUES (?,?)', [(r['id'], r['title'][k]) for r in reg])
    db.executemany('INSERT INTO cities VALUES (?,?,?)', [(c['id'], c['title'][k], c['region_id']) for c in cit])
    db.executemany('INSERT INTO brands VALUES (?,?,?,?)', [(b['id'], b['title'][k], '', '') for b in bra])
    db.executemany('INSERT INTO gas VALUES (?,?,?,?,?,?,?,?,?,?,?,?,NULL)', [
        (g['id'], g['title'][k], g['brand_id'], g['region_id'], g['city_id'], g['address'][k], g['quality'],
         g['x'], g['y'], g['zoom'], g['image_small'], g['image_big']) for g in gas])
    db.executemany('INSERT INTO ratings_get_regional VALUES (?,?,?)', [(r['brand_id'], r['region_id'], r['votes']) for r in regional])
    db.executemany('INSERT INTO ratings_get_national VALUES (?,?)', [(r['brand_id'], r['votes']) for r in national])
    db.execute('PRAGMA user_version=1')
    db.commit()
    db.close()


def main():
    assets = os.path.join(ROOT, 'assets')
    os.makedirs(assets, exist_ok=True)
    data = make_data(random.Random(20130501), REGIONS, CITIES, BRANDS, 3200, 30)
    write_db(os.path.join(assets, 'autovisio.db'), data, 0, 'ru_RU')
    write_db(os.path.join(assets, 'en_autovisio.db'), data, 1, 'en_US')
    write_zip(os.path.join(assets, 'brands_im.zip'),
              [('%d.png' % b['id'], png(COLOURS[i])) for i, b in enumerate(data[2])])

    # the update server's data folder: fewer regions, cities and brands, 40 stations
    up = os.path.join(ROOT, 'stubs', 'update_data')
    small = make_data(random.Random(7), REGIONS[:3], [g[:2] for g in CITIES[:3]], BRANDS[:4], 40, 5)
    names = ('regions_get', 'cities_get', 'brands_get', 'gas_get', 'ratings_get_regional', 'ratings_get_national')
    for k, code in enumerate(('ru', 'en')):
        os.makedirs(os.path.join(up, code), exist_ok=True)
        for name, rows in zip(names, (small[0], small[1], small[2], small[3], small[4], small[5])):
            with open(os.path.join(up, code, name + '.json'), 'w', encoding='utf-8') as f:
                f.write('[\n' + ',\n'.join(json.dumps(lang(r, k), ensure_ascii=False) for r in rows) + '\n]\n')
    for folder, files in (('logos', [('%d.png' % b['id'], png(COLOURS[-1 - i])) for i, b in enumerate(small[2])]),
                          ('photos', [('1.jpg', png((200, 120, 60), 64)), ('2.jpg', png((60, 120, 200), 64))])):
        os.makedirs(os.path.join(up, folder), exist_ok=True)
        for name, blob in files:
            with open(os.path.join(up, folder, name), 'wb') as f:
                f.write(blob)


if __name__ == '__main__':
    main()
