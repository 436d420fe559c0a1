/*
 * Holds the ordered list of prayers the audio service can play and tracks which one is current.
 * reload pulls prayers from LibraryRepository: all downloaded ones in the all-in-one build,
 * otherwise those of the configured rubric. It keeps only prayers with a non-zero audio size and
 * tries to keep the current prayer by id; if that prayer is gone, playback is stopped on a refresh
 * and the first prayer becomes current. When nothing qualifies, a placeholder prayer with id -1
 * keeps the list non-empty. Next and previous navigation skip silent prayers and stop at a library
 * boundary, and setCurrentPrayer saves its choice to AppPreferences so construction can restore
 * it.
 */
package ru.calrerel.library.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Rubric;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.wrappers.AppPreferences;

public class AudioQueue {

    private final AudioService service;
    /**
     * -1 means no current prayer; reload then adopts the first playable prayer it meets.
     */
    private Long currentPrayerId;
    /**
     * Index into prayers, kept in step with currentPrayerId by reload and setCurrentPrayer.
     */
    private int currentIndex;
    private List<Prayer> prayers = new ArrayList<>();

    public AudioQueue(AudioService audioService) {
        // Added first so prayers is never empty, even before reload has run.
        addPlaceholderPrayer();

        this.currentPrayerId = -1L;
        this.currentIndex = 0;
        this.service = audioService;

        reload(true);
    }

    // Stores a stub rubric, library and prayer so the queue is never empty
    private void addPlaceholderPrayer() {
        Long id = -1L;
        Rubric rubric = new Rubric(id);
        rubric.setTitle("Коллекция отсутствует");
        rubric.setIsHighlighted(false);
        rubric.setOrderNumber(0);
        rubric.setCoverVersion(0);
        rubric.setBackgroundColor(0);
        DaoUtils.insertOrReplace(Rubric.class, rubric);

        Library library = new Library();
        library.setId(id);
        library.setIsTextReady(false);
        library.setTitle("Сборник отсутствует");
        library.setProductId("");
        library.setOrderNumber(0);
        library.setIsHighlighted(false);
        library.setCoverVersion(0);
        library.setIsFavorite(false);
        library.setIsContinuousPlayback(false);
        library.setRubric(rubric);
        DaoUtils.insertOrReplace(Library.class, library);

        Prayer prayer = new Prayer();
        prayer.setId(id);
        prayer.setLibrary(library);
        prayer.setIsHighlighted(false);
        prayer.setOrderNumber(0);
        prayer.setTitle("Трек отсутствует");
        prayer.setAudioDownloadedSize(0L);
        prayer.setAudioDuration(0);
        prayer.setAudioPosition(0.0);
        prayer.setAudioSize(0L);
        prayer.setIsDownloaded(false);
        prayer.setIsDynamicContent(false);
        prayer.setIsFree(false);
        prayer.setDownloadType(0);
        prayer.setLocalAudioVersion(0);
        prayer.setLocalTextVersion(0);
        prayer.setTextSize(0L);
        DaoUtils.insertOrReplace(Prayer.class, prayer);

        // The prayer is read back from the database after saving, and that loaded copy is what the
        // queue holds.
        prayer = DaoUtils.load(Prayer.class, prayer.getId());
        prayers.add(prayer);
    }

    public Prayer getCurrentPrayer() {
        // Falls back to the first entry when currentIndex is out of range; prayers is kept
        // non-empty, so this first get succeeds.
        Prayer activePrayer = prayers.get(0);
        try {
            activePrayer = prayers.get(currentIndex);
        } catch (IndexOutOfBoundsException e) {
            //ignore
        }
        return activePrayer;
    }

    public Prayer getNextPrayer() {
        Prayer activePrayer = getCurrentPrayer();
        int i = currentIndex;
        // Walks forward from the current index, skipping prayers with zero audio size. The first
        // prayer with audio is returned only if it is in the current prayer's library, otherwise
        // null. Example: at index 2 of five, with index 3 silent and index 4 playable in the same
        // library, index 4 is returned.
        for (; i < prayers.size() - 1; i++) {
            Prayer nextPrayer = prayers.get(i + 1);
            if (nextPrayer.getAudioSize() != 0) {
                Log.i("AudioQueue", "Found next audio " + nextPrayer.getTitle());
                if (activePrayer.getLibrary().getId().equals(nextPrayer.getLibrary().getId())) {
                    return nextPrayer;
                } else {
                    Log.i("AudioQueue", "But audio in different library");
                    return null;
                }
            } else {
                Log.i("AudioQueue", "Next prayer " + nextPrayer.getTitle() +
                        " no have audio, skip this prayer");
            }
        }
        Log.i("AudioQueue", "Next audio is missing");
        return null;
    }

    public Prayer getPreviousPrayer() {
        Prayer activePrayer = getCurrentPrayer();
        int i = currentIndex;
        // Mirror of getNextPrayer, walking backwards towards index 0 under the same skip and
        // same-library rules.
        for (; i > 0; i--) {
            Prayer previousPrayer = prayers.get(i - 1);
            if (previousPrayer.getAudioSize() != 0) {
                Log.i("AudioQueue", "Found prev audio " + previousPrayer.getTitle());
                if (activePrayer.getLibrary().getId().equals(previousPrayer.getLibrary().getId())) {
                    return previousPrayer;
                } else {
                    Log.i("AudioQueue", "But audio in different library");
                    return null;
                }
            } else {
                Log.i("AudioQueue", "Prev prayer " + previousPrayer.getTitle() +
                        " no have audio, skip this prayer");
            }
        }
        Log.i("AudioQueue", "Prev audio is missing");
        return null;
    }

    public void refresh() {
        reload(false);
    }

    public boolean setCurrentPrayer(Prayer target) {
        if (target == null) {
            Log.e("AudioQueue", "Can't change current prayer, because prayer is null");
            return false;
        }
        for (int i = 0; i < prayers.size(); i++) {
            // Matches with Prayer.equals, and the first match wins.
            if (prayers.get(i).equals(target)) {
                currentPrayerId = prayers.get(i).getId();
                currentIndex = i;
                // Persisted so the constructor's reload can restore this prayer.
                AppPreferences.setCurrentPrayerId(currentPrayerId);
                return true;
            }
        }

        Log.i("AudioQueue", "This prayer not found for change current in queue");
        return false;
    }

    public void reload(boolean isConstruct) {
        List<Prayer> newQueue;
        // The all-in-one build queues every downloaded prayer; other builds queue the prayers of
        // the rubric from AppConfig.
        if (AppConfig.isAllInOneApp()) {
            newQueue = LibraryRepository.getInstance().getDownloadedPrayers();
        } else {
            newQueue = LibraryRepository.getInstance().getPrayersByRubric((long) AppConfig.getRubricId());
        }
        List<Prayer> filteredNewQueue = new ArrayList<>();

        boolean currentPrayerFound = false;
        for (int i = 0; i < newQueue.size(); i++) {
            Prayer prayer = newQueue.get(i);
            // A null audio position is set to 0.0 and saved through update before the prayer is
            // kept.
            if (prayer.getAudioPosition() == null) {
                prayer.setAudioPosition(0.0D);
                prayer.update();
            }
            if (prayer.getAudioSize() != 0) {
                filteredNewQueue.add(prayer);
                // With a current id set, only an id match moves currentIndex. With none (-1), the
                // first playable prayer becomes current, and later prayers are then compared
                // against its id.
                if (!currentPrayerId.equals(-1L)) {
                    if (currentPrayerId.equals(prayer.getId())) {
                        currentPrayerFound = true;
                        // Index into the filtered list, which is what prayers will become.
                        currentIndex = filteredNewQueue.size() - 1;
                    }
                } else {
                    currentPrayerFound = true;
                    currentPrayerId = prayer.getId();
                    currentIndex = filteredNewQueue.size() - 1;
                }
            }
        }

        // The current prayer is gone: on a refresh with a non-empty old list, playback is stopped
        // and the first new prayer becomes current.
        if (!currentPrayerFound) {
            if (prayers.size() > 0 && !isConstruct) {
                service.stopPlayback();
            }
            if (filteredNewQueue.size() > 0) {
                currentIndex = 0;
                currentPrayerId = filteredNewQueue.get(0).getId();
            }
        }

        prayers.clear();
        prayers.addAll(filteredNewQueue);

        // Nothing playable: reset to no current prayer and fall back to the placeholder, returning
        // before the saved-id restore.
        if (prayers.size() == 0) {
            currentIndex = 0;
            currentPrayerId = -1L;
            addPlaceholderPrayer();
            return;
        }

        // Only at construction, the id saved by setCurrentPrayer overrides the choice above; if it
        // is -1 or no longer queued, the first playable prayer stays current.
        if (isConstruct) {
            Long savedPrayerId = AppPreferences.getCurrentPrayerId();
            if (!savedPrayerId.equals(-1L)) {
                for (int i = 0; i < prayers.size(); i++) {
                    if (prayers.get(i).getId().equals(savedPrayerId)) {
                        setCurrentPrayer(prayers.get(i));
                        return;
                    }
                }
            }
        }
    }
}
