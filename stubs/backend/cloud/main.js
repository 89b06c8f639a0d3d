// Stand-in for the hosted cloud function that mailed invitations through a mail service:
// myMandrillFunction puts the mail that ServerTaskInviteFriend asks for into the outbox.
const { appendMail } = require('../mail-outbox.js');

Parse.Cloud.define('myMandrillFunction', (request) => {
  const { sender, email, subject, body } = request.params;
  if (!email) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'email is required');
  }
  appendMail({ from: sender, to: email, subject, text: body });
  return 'sent';
});
