#!/usr/bin/env python3
"""Stand-in for the app's server (Config.BASE_URL), run on this machine.

Login is a sign-in service, so it is a plain stand-in: any non-empty email and password get that
email back with a new access token; an empty one is refused. The folder list and the upload do
real work on a folder tree on disk (--root): GET dir-folder lists its folders as Dir entries, POST
upload stores the file at the given directory with its memo beside it (<name>.memo.txt). Both need
a token this server gave out. Each request is logged to stderr with its Authorization header.

    python3 stubs/server/bravevel_server.py --port 8090 --root /tmp/server-root
"""
import argparse
import email.parser
import email.policy
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

TOKENS = set()


def dirs(path, relative):
    """The folders under path as Dir entries; sub_level is null for a folder with no sub-folders."""
    entries = []
    names = sorted(n for n in os.listdir(path) if os.path.isdir(os.path.join(path, n)))
    for order, name in enumerate(names):
        rel = relative + '/' + name
        subs = dirs(os.path.join(path, name), rel)
        entries.append({'id': rel, 'key': name, 'order': str(order), 'sub_level': subs or None})
    return entries


class Handler(BaseHTTPRequestHandler):
    root = '.'

    def log_message(self, fmt, *args):
        print('%s "%s" %s' % (self.command, self.path, self.headers.get('Authorization', '-')), file=sys.stderr, flush=True)

    def answer(self, status, body):
        data = json.dumps(body).encode() if not isinstance(body, str) else body.encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json' if not isinstance(body, str) else 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed_in(self):
        auth = self.headers.get('Authorization', '')
        if auth.startswith('Bearer ') and auth[7:] in TOKENS:
            return True
        self.answer(401, 'Please sign in again')
        return False

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0)))

    def do_GET(self):
        if urlparse(self.path).path != '/api/editor-app/dir-folder':
            return self.answer(404, 'Not found')
        if self.signed_in():
            self.answer(200, {'data': dirs(self.root, '')})

    def do_POST(self):
        url = urlparse(self.path)
        if url.path == '/api/auth/loginVideoEditor':
            user = json.loads(self.body() or b'{}')
            if not user.get('email') or not user.get('password'):
                return self.answer(401, 'Wrong email or password')
            token = secrets.token_hex(16)
            TOKENS.add(token)
            return self.answer(200, {'email': user['email'], 'accessToken': token})
        if url.path != '/api/upload/editor-app':
            return self.answer(404, 'Not found')
        if not self.signed_in():
            return
        directory = parse_qs(url.query).get('directory', [''])[0]
        parts = [p for p in directory.split('/') if p]
        if any(p in ('.', '..') for p in parts):
            return self.answer(400, 'Bad directory')
        message = email.parser.BytesParser(policy=email.policy.default).parsebytes(
            b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + self.body())
        memo, upload = '', None
        for part in message.iter_parts():
            name = part.get_param('name', header='content-disposition')
            if name == 'memo':
                memo = part.get_payload(decode=True).decode()
            elif name == 'file':
                upload = part
        if upload is None:
            return self.answer(400, 'No file')
        target = os.path.join(self.root, *parts)
        filename = os.path.basename(upload.get_filename() or 'video.mp4')
        try:
            os.makedirs(target, exist_ok=True)
            with open(os.path.join(target, filename), 'wb') as f:
                f.write(upload.get_payload(decode=True))
            with open(os.path.join(target, filename + '.memo.txt'), 'w') as f:
                f.write(memo)
        except OSError as e:
            return self.answer(500, 'Cannot store the video: %s' % e.strerror)
        self.answer(200, {'memo': memo, 'path': '/'.join([''] + parts + [filename])})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8090)
    parser.add_argument('--root', default='.')
    args = parser.parse_args()
    Handler.root = os.path.abspath(args.root)
    os.makedirs(Handler.root, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('listening on http://127.0.0.1:%d/ root %s' % (server.server_port, Handler.root), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
