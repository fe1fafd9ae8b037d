#!/usr/bin/env python3
"""A stand-in for the app's data server (which can't be had), written from the client code
(baze.DownloadBaze, DBPutter, ParseFile). Serves the files of a data folder:

  GET /<command>?lang=ru|en    a zip holding data.txt = DATA_DIR/<lang>/<command>.json
                               (gas_get, regions_get, cities_get, brands_get,
                               ratings_get_regional, ratings_get_national)
  GET /brands_get_images       a zip of DATA_DIR/logos/<brand id>.png
  GET /<command with get -> check>   {"hash": "<md5 of all files of DATA_DIR>"}, same for all
  GET /photos/<name>           DATA_DIR/photos/<name>
A missing file answers 404. Usage: python3 stubs/update_server.py DATA_DIR [PORT]  (port 80,
on 127.0.0.1). A made-up data folder ships beside it: stubs/update_data (tools/make_assets.py).
"""
import hashlib, io, json, os, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

DATA = sys.argv[1]
COMMANDS = ('gas_get', 'regions_get', 'cities_get', 'brands_get', 'ratings_get_regional',
            'ratings_get_national')


def all_files():
    for top, dirs, files in os.walk(DATA):
        dirs.sort()
        for name in sorted(files):
            yield os.path.join(top, name)


def data_hash():
    md5 = hashlib.md5()
    for path in all_files():
        md5.update(os.path.relpath(path, DATA).encode())
        with open(path, 'rb') as f:
            md5.update(f.read())
    return md5.hexdigest()


def zipped(files):
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, path in files:
            z.write(path, name)
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        command = url.path.strip('/')
        lang = parse_qs(url.query).get('lang', ['ru'])[0]
        if 'check' in command and command.replace('check', 'get') in COMMANDS + ('brands_get_images',):
            return self.answer(json.dumps({'hash': data_hash()}).encode(), 'application/json')
        if command in COMMANDS and lang in ('ru', 'en'):
            path = os.path.join(DATA, lang, command + '.json')
            if os.path.isfile(path):
                return self.answer(zipped([('data.txt', path)]), 'application/zip')
        if command == 'brands_get_images':
            logos = os.path.join(DATA, 'logos')
            if os.path.isdir(logos):
                return self.answer(zipped([(n, os.path.join(logos, n)) for n in sorted(os.listdir(logos))]),
                                   'application/zip')
        if command.startswith('photos/') and '/' not in command[7:] and not command[7:].startswith('.'):
            path = os.path.join(DATA, 'photos', command[7:])
            if os.path.isfile(path):
                with open(path, 'rb') as f:
                    return self.answer(f.read(), 'image/jpeg')
        self.send_error(404)

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 80), Handler).serve_forever()
