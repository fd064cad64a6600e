package thirdparty.locker.recovery;

import java.io.File;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

/**
 * Asks the recovery server to mail the lock password to the user: the PIN as text, or the pattern
 * as a picture (PatternEmailImage). The request runs on a worker thread; its outcome arrives as a
 * ConnectStatusHolder event.
 */
public class EmailSender {

    public static void sendEmail(String email, String password) {
        TaskScheduler.run(new PasswordByEmailTask(email, password));
    }

    public static void sendEmail(String email, File patternImage) {
        TaskScheduler.run(new PasswordByFileTask(email, patternImage));
    }
}
