#!/usr/bin/env python3
"""Stand-in for the third-party music service (music.163.com and its media hosts) that
MusicApiClient talks to. The real service cannot be reached here, so this small HTTP server on
127.0.0.1 answers the same calls from a catalogue of its own (catalogue.json, with short WAV files
in audio/ that it also serves).

Start:  python3 stubs/music-server/music_server.py [--port 8765]
        (--port 0 picks a free port; the first line printed is the base URL)
Point the app at it:  -Dcom.garnolio.guard.music.baseUrl=http://127.0.0.1:8765
        (or set MusicApiClient.baseUrl in a test)

Calls answered, in the JSON shape MusicApiClient reads:
  POST /weapi/cloudsearch/get/web, /weapi/search/get   -> {"code":200,"result":{"songs":[...],"songCount":n}}
  POST /weapi/song/enhance/player/url                   -> {"code":200,"data":[{"id":..,"url":..,"code":200}]}
  GET  /audio/<id>.wav                                   -> the audio file (Range requests answered with 206)
The app sends its request encrypted (params/encSecKey) under a key only the real service can
recover, so the stand-in cannot read the query or the song id from it. It filters by a plain
form field where the request has one ("s" for the keyword, "offset", "ids" for the song), and
otherwise returns the whole catalogue and, for the song URL, the selected track:
  GET  /stub/select?id=<id>                              -> selects the track the next song-URL call answers
                                                            (default: the first in the catalogue)
A catalogue entry with "url" instead of "audio" is answered with that URL, which is on another
host, so the app's media URL check refuses it.
"""
import argparse
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'catalogue.json'), encoding='utf-8') as f:
    CATALOGUE = json.load(f)['tracks']
PAGE_SIZE = 30
state = {'selected': CATALOGUE[0]['id']}
lock = threading.Lock()


def song_json(track):
    return {'id': track['id'], 'name': track['name'], 'ar': [{'name': a} for a in track['artists']]}


class Handler(BaseHTTPRequestHandler):
    server_version = 'MusicStandIn/1.0'

    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def form(self):
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length).decode('utf-8', 'replace') if length else ''
        return {k: v[0] for k, v in parse_qs(raw).items()}

    def base(self):
        return 'http://127.0.0.1:%d' % self.server.server_address[1]

    def do_POST(self):
        path = urlparse(self.path).path
        fields = self.form()
        if path in ('/weapi/cloudsearch/get/web', '/weapi/search/get'):
            tracks = CATALOGUE
            keyword = fields.get('s', '').strip().lower()
            if keyword:
                tracks = [t for t in tracks if keyword in t['name'].lower()
                          or any(keyword in a.lower() for a in t['artists'])]
            offset = int(fields['offset']) if fields.get('offset', '').isdigit() else 0
            page = tracks[offset:offset + PAGE_SIZE]
            self.send_json({'code': 200, 'result': {'songs': [song_json(t) for t in page],
                                                    'songCount': len(tracks)}})
        elif path == '/weapi/song/enhance/player/url':
            wanted = None
            if 'ids' in fields:
                try:
                    wanted = int(json.loads(fields['ids'])[0])
                except (ValueError, IndexError, TypeError):
                    wanted = None
            if wanted is None:
                with lock:
                    wanted = state['selected']
            track = next((t for t in CATALOGUE if t['id'] == wanted), None)
            if track is None:
                self.send_json({'code': 200, 'data': [{'id': wanted, 'url': None, 'code': 404}]})
                return
            url = track.get('url') or '%s/%s' % (self.base(), track['audio'])
            self.send_json({'code': 200, 'data': [{'id': track['id'], 'url': url, 'code': 200}]})
        else:
            self.send_json({'code': 404, 'msg': 'unknown call'}, 404)

    def do_GET(self):
        self.serve_get(True)

    def do_HEAD(self):
        self.serve_get(False)

    def serve_get(self, with_body):
        url = urlparse(self.path)
        if url.path == '/stub/select':
            try:
                wanted = int(parse_qs(url.query)['id'][0])
            except (KeyError, ValueError):
                self.send_json({'error': 'id required'}, 400)
                return
            if not any(t['id'] == wanted for t in CATALOGUE):
                self.send_json({'error': 'unknown id'}, 404)
                return
            with lock:
                state['selected'] = wanted
            self.send_json({'selected': wanted})
            return
        match = re.fullmatch(r'/audio/(\d+)\.wav', url.path)
        track = match and next((t for t in CATALOGUE if t.get('audio') == 'audio/%s.wav' % match.group(1)), None)
        if not track:
            self.send_json({'error': 'not found'}, 404)
            return
        with open(os.path.join(HERE, track['audio']), 'rb') as f:
            data = f.read()
        start, end, status = 0, len(data) - 1, 200
        rng = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', '') or '')
        if rng and (rng.group(1) or rng.group(2)):
            if rng.group(1):
                start = int(rng.group(1))
                if rng.group(2):
                    end = min(int(rng.group(2)), end)
            else:
                start = max(0, len(data) - int(rng.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % len(data))
                self.send_header('Content-Length', '0')
                self.end_headers()
                return
            status = 206
        self.send_response(status)
        self.send_header('Content-Type', 'audio/wav')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Content-Length', str(end - start + 1))
        if status == 206:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, len(data)))
        self.end_headers()
        if with_body:
            self.wfile.write(data[start:end + 1])

    def log_message(self, fmt, *args):
        sys.stderr.write('music-stand-in: ' + (fmt % args) + '\n')


def main():
    parser = argparse.ArgumentParser(description='Stand-in music server (loopback only).')
    parser.add_argument('--port', type=int, default=8765)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('http://127.0.0.1:%d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
