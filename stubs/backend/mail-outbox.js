// Stand-in for a mail service: every mail is appended as one JSON line to the outbox file
// ($TOYFI_BACKEND_DIR/outbox.jsonl) instead of being sent. parse-server loads this module as its
// emailAdapter (password reset mails); cloud/main.js uses appendMail for the invite mails.
const fs = require('fs');
const path = require('path');

function appendMail(mail) {
  const run = process.env.TOYFI_BACKEND_DIR || '/tmp/toyfi-backend';
  fs.appendFileSync(path.join(run, 'outbox.jsonl'), JSON.stringify(mail) + '\n');
}

module.exports = function mailOutbox() {
  return {
    sendMail: async ({ to, subject, text }) => appendMail({ to, subject, text }),
  };
};
module.exports.appendMail = appendMail;
