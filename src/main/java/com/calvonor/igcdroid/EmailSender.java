/*
 * Sends queued Email objects on one background thread at a time. PostEmail appends to a static
 * queue and starts a sender thread when none is running. The thread sends the head entry and
 * removes it after success; on failure it waits on _Lock for up to a minute, or until the next
 * PostEmail notifies it. When the thread finds the queue empty it clears This and exits, under the
 * queue lock, so a new post either joins the running thread's queue or starts a new thread. Send
 * tries each connection EmailHelper offers, moving to the next after an exception.
 */
package com.calvonor.igcdroid;

import java.util.ArrayList;

/**
 * manages accumulation of email messages to send, and sending them
 */
class EmailSender extends Thread
{
    /**
     * Retry wait after a failed send, in milliseconds: 60000 ms is one minute.
     */
    private final static int NORMAL_SLEEP_TIME = 60000;

    private final static Object _Lock = new Object ();
    private final static Object MailQueue_Lock = new Object ();
    private static ArrayList<Email> MailQueue;
    static
    {
        MailQueue = new ArrayList<Email> ();
    }
    /**
     * The running sender thread, or null; it is read and written only while holding
     * MailQueue_Lock.
     */
    private static EmailSender This = null;

    static int MailQueueSize ()
    {
        synchronized (MailQueue_Lock)
        {
            return MailQueue.size ();
        }
    }

    static void ClearQueue ()
    {
        synchronized (MailQueue_Lock)
        {
            MailQueue.clear ();
            // A running thread stays in This: the next PostEmail wakes it, or it stops at its next
            // empty-queue check.
        }
    }

    static void PostEmail (Email newEmail)
    {
        synchronized (MailQueue_Lock)
        {
            MailQueue.add (newEmail);
            if (This == null)
            {
                This = new EmailSender ();
                // A new thread needs no notify, since it begins by reading the queue.
                This.start ();
                return;
            }
        }

        // wake the running sender so it tries again
        synchronized (_Lock)
        {
            _Lock.notify ();
        }
    }

    @Override
    public void run ()
    {
        boolean sent;
        Email current;

        for (;;)
        {
            synchronized (MailQueue_Lock)
            {
                if (MailQueue.isEmpty ())
                {
                    This = null;
                    return;
                }
                current = MailQueue.get (0);
            }

            sent = Send (current);

            if (sent)
            {
                synchronized (MailQueue_Lock)
                {
                    // Sending happens outside the lock, so ClearQueue may have emptied the queue
                    // in the meantime; removing only when the head is still the same object avoids
                    // dropping a newer message.
                    if ((MailQueue.size () >= 1) && (MailQueue.get (0) == current))
                    {
                        MailQueue.remove (0);
                    }
                }
            }
            else
            {
                try
                {
                    synchronized (_Lock)
                    {
                        _Lock.wait (NORMAL_SLEEP_TIME);
                    }
                }
                catch (Exception e)
                {
                    LOG.e ("Emailer", e);
                }
            }
        }
    }

    private boolean Send (Email message)
    {
        EmailHelper sender = new EmailHelper (message.SMTPAccount, message.SMTPPassword);
        sender._to = message.ToEmails;
        sender._from = message.SMTPAccount;
        sender._subject = message.Subject;
        sender._body = message.Body;

        // A failed attachment is logged and the message is still sent without it.
        if (message.Attachment != null)
        {
            try
            {
                sender.addAttachment (message.Attachment);
            }
            catch (Exception e)
            {
                LOG.e("Failed to attach file", e);
            }
        }

        for (int i=0; i<EmailHelper.connectionCount (); i++)
        {
            try
            {
                LOG.i ("Email send attempt : " + sender._subject + "; " + EmailHelper.host () + ":" + EmailHelper.port ());
                boolean okay = sender.send ();
                LOG.i ("Email sent OK");
                // A false result from send is returned at once without trying the other
                // connections; only an exception moves on to the next connection.
                return (okay);
            }
            catch (Exception e)
            {
                LOG.e ("Could not send email", e);
                EmailHelper.NextConnectionToTry ();
            }
        }

        return (false);
    }

}
