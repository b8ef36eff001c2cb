#!/usr/bin/env python3
"""Plain stand-in for Jenkins: takes buildWithParameters on port 8080 and prints the queued build; builds nothing.
python3 stubs/jenkins.py TOKEN USER:PASSWORD   (the worker sends JENKINS_TOKEN admin:admin)"""
import base64, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

token, auth = sys.argv[1], 'Basic ' + base64.b64encode(sys.argv[2].encode()).decode()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query, parts = parse_qs(url.query), url.path.split('/')
        if self.headers.get('Authorization') != auth:
            code = 401
        elif query.get('token') != [token]:
            code = 403
        elif len(parts) != 4 or parts[1] != 'job' or parts[3] != 'buildWithParameters':
            code = 404
        elif 'jmxPath' not in query:
            code = 400
        else:
            code = 201
            print('Queued build of job %s with jmxPath=%s' % (parts[2], query['jmxPath'][0]), flush=True)
        self.send_response(code)
        self.send_header('Content-Length', '0')
        self.end_headers()


HTTPServer(('', 8080), Handler).serve_forever()
