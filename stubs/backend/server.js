// Stand-in for the app's hosted Parse backend: the real parse-server from npm on a local
// PostgreSQL, with files on disk and mail kept in an outbox file (mail-outbox.js).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const run = process.env.TOYFI_BACKEND_DIR || '/tmp/toyfi-backend';
const serverURL = 'http://127.0.0.1:1337/parse';

async function main() {
  const server = new ParseServer({
    // The app id and client key that the app sends (ServerDef).
    appId: 'YOUR_PARSE_APP_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey: 'local-master-key',
    databaseURI: `postgres://postgres@127.0.0.1:${process.env.PG_PORT || 54329}/toyfi`,
    serverURL,
    publicServerURL: serverURL,
    appName: 'ToyFi',
    allowClientClassCreation: true,
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.join(run, 'files') }),
    emailAdapter: { module: path.join(__dirname, 'mail-outbox.js') },
    cloud: path.join(__dirname, 'cloud', 'main.js'),
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1');
}

main().catch((err) => { console.error(err); process.exit(1); });
