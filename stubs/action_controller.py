#!/usr/bin/env python3
"""Stand-in for the Action Controller server, written from the worker's two calls.
Run from the project's root: python3 stubs/action_controller.py QUEUE_DIR
Port, nodeEmail and nodePassword come from config.properties; messages are QUEUE_DIR/<region>/*.json,
oldest name first, each removed once served."""
import json, os, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

conf = dict(l.strip().split('=', 1) for l in open('config.properties') if '=' in l)
queue, tokens = sys.argv[1], set()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = body.encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != '/login/login':
            return self.reply(404, 'Not found')
        body = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        if body.get('email') != conf['nodeEmail'] or body.get('password') != conf['nodePassword']:
            return self.reply(401, json.dumps({'message': 'Invalid credentials'}))
        token = uuid.uuid4().hex
        tokens.add(token)
        self.reply(200, json.dumps({'data': {'token': token}}))

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != '/worker/getMessageFromRegionQueue':
            return self.reply(404, 'Not found')
        if self.headers.get('Authorization', '').removeprefix('Bearer ') not in tokens:
            return self.reply(401, 'Unauthorized')
        region = parse_qs(url.query).get('regionQueueName', [''])[0]
        folder = os.path.join(queue, os.path.basename(region))
        names = sorted(n for n in os.listdir(folder) if n.endswith('.json')) if os.path.isdir(folder) else []
        if not names:
            return self.reply(200, json.dumps('No messages received'))
        path = os.path.join(folder, names[0])
        with open(path) as f:
            message = json.load(f)
        os.remove(path)
        self.reply(200, json.dumps(json.dumps(message)))


ThreadingHTTPServer(('', urlparse(conf['ServerURLPrefix']).port), Handler).serve_forever()
