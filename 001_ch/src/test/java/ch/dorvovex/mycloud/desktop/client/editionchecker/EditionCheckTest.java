/*
 * Checks how the client reads its edition, features and limits from the cloud's /me answer. The
 * first test starts a client whose RandomUtils records each bound and returns 0. Pushes from the
 * cloud (a feature grant or revoke, and a bare user-changed message) then make the client re-read
 * /me without the test calling it. The second test leaves the client unstarted and calls
 * checkBackupFeatureNow directly. It checks what one answer sets, what a missing answer keeps or
 * clears, and that a restored token picks up a later revoke.
 */
package ch.dorvovex.mycloud.desktop.client.editionchecker;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationLifeCycleManager;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.SizeFileFilter;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;
import ch.dorvovex.mycloud.desktop.commons.websocket.UserChangedRequestMessagePayload;
import ch.dorvovex.mycloud.standin.Accounts;
import ch.dorvovex.mycloud.standin.NotificationPush;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The edition check of a signed-in client against the stand-in's /me. */
class EditionCheckTest {

    /**
     * Feature identifiers granted and revoked on the cloud's account for the test user.
     */
    private static final String BACKUP = "Dorvovex::myCloud::Feature::BackupClient";
    private static final String MEDIA = "Dorvovex::myCloud::Feature::MediaUpload2";
    private static final Duration DEADLINE = Duration.ofSeconds(20);

    @Test
    void editionAndUserChangePushesMakeTheStartedClientReadMeAfterTheDrawnWait(@TempDir Path home) throws Exception {
        // The bounds of the waits the client draws; each wait is drawn as 0.
        List<Integer> drawn = new CopyOnWriteArrayList<>();
        // The anonymous RandomUtils replaces the client's random source. The bounds are recorded
        // in a copy-on-write list because the client's threads add to it while the test reads it.
        try (ClientAndCloud app = ClientAndCloud.start(home, "eva", new RandomUtils() {
            @Override
            public int getRandomInt(int bound) {
                drawn.add(bound);
                return 0;
            }
        }).startClient()) {
            SettingsProvider settings = app.bean(SettingsProvider.class);
            String userId = settings.get().getUserid();
            NotificationPush push = app.cloud.getBean(NotificationPush.class);
            // Waits for at least one push connection for this user, so the pushes that follow have
            // a client to reach.
            await().atMost(DEADLINE).until(() -> push.connections(userId) > 0);

            app.accounts().grantFeature("eva", BACKUP);
            // The flag turns on through the push and the re-read of /me alone.
            await().atMost(DEADLINE).until(() -> settings.get().getBackupSettings().isEnabled());
            // 30 * 60 * 1000 = 1,800,000 ms, a thirty-minute bound that the client drew its wait
            // from at least once.
            assertTrue(drawn.contains(30 * 60 * 1000));

            app.accounts().revokeFeature("eva", BACKUP);
            await().atMost(DEADLINE).until(() -> !settings.get().getBackupSettings().isEnabled());

            // Enabling the flag locally makes the next step visible: only a fresh /me read, which
            // no longer grants BACKUP, can turn it off again.
            settings.update(s -> s.getBackupSettings().setEnabled(true));
            // The message carries no feature data, so the change to false below must come from the
            // client asking /me again.
            push.send(userId, new UserChangedRequestMessagePayload());
            await().atMost(DEADLINE).until(() -> !settings.get().getBackupSettings().isEnabled());
        }
    }

    @Test
    void featuresFileSizeLimitAndTrashRetentionComeFromMeAndWithoutMeTheFlagsStay(@TempDir Path home) {
        try (ClientAndCloud app = ClientAndCloud.start(home, "ida")) {
            ApplicationLifeCycleManager lifeCycle = app.bean(ApplicationLifeCycleManager.class);
            EditionChecker editionChecker = app.bean(EditionChecker.class);
            SizeFileFilter sizeFileFilter = app.bean(SizeFileFilter.class);
            SettingsProvider settings = app.bean(SettingsProvider.class);
            Accounts accounts = app.accounts();
            accounts.grantFeature("ida", BACKUP);
            accounts.grantFeature("ida", MEDIA);
            // Both values are preset so that the check has something to overwrite: 1024 becomes
            // the limit from /me and 42 is cleared.
            sizeFileFilter.setFileSizeLimit(1024L);
            settings.update(s -> s.setLastFullySyncedUploadDateTime(42L));

            // As the sync-folder screen runs it.
            lifeCycle.checkBackupFeatureNow();

            Settings after = settings.get();
            assertTrue(after.getBackupSettings().isEnabled());
            assertTrue(after.getMediaUploadEnabled().isEnabled());
            // 3L << 30 = 3 × 1,073,741,824 = 3,221,225,472 bytes. The same value lands in both the
            // filter and the saved settings.
            assertEquals(3L << 30, sizeFileFilter.getFileSizeLimit());
            assertEquals(3L << 30, after.getFileSizeLimit());
            // The 42 stored before the check is reset to 0 by it.
            assertEquals(0L, after.getLastFullySyncedUploadDateTime());
            assertEquals(30L, editionChecker.getMaxRetentionTrashDays());

            // No /me answer (a token it refuses): the flags stay, the retention is forgotten.
            String token = after.getBearerToken();
            // With a token the cloud refuses, /me gives no answer.
            settings.update(s -> s.setBearerToken("refused"));
            // Revoking here is what makes the next assertions mean something: if any answer had
            // been used, the backup flag would have gone false.
            accounts.revokeFeature("ida", BACKUP);
            lifeCycle.checkBackupFeatureNow();
            assertTrue(settings.get().getBackupSettings().isEnabled());
            assertTrue(settings.get().getMediaUploadEnabled().isEnabled());
            // Unlike the flags, the trash retention is cleared when there is no answer.
            assertNull(editionChecker.getMaxRetentionTrashDays());

            settings.update(s -> s.setBearerToken(token));
            // With the working token restored, the revoke made above now takes effect.
            lifeCycle.checkBackupFeatureNow();
            assertFalse(settings.get().getBackupSettings().isEnabled());
        }
    }
}
