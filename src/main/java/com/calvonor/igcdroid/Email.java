/*
 * Holds the account, recipients, subject, body and optional attachment of one outgoing message.
 */
package com.calvonor.igcdroid;

import java.io.File;

class Email
{
	String SMTPAccount = "", SMTPPassword = "";
	String[] ToEmails = null;
	String Subject = "", Body = "";
	File Attachment = null;
}
