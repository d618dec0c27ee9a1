/*
 * Tests the dog engine through WallpaperHost on a 480x800 surface. setUp makes a fresh service for
 * each test; preferences committed before a host is built are what the new engine starts from.
 * Tests then tap points given as fractions of the dog's frame and let time pass in 40 ms steps.
 * They check the frame names shown, pixels compared against asset pixels, or private engine fields
 * read by reflection. calmDog is the usual quiet start: not hungry, hunger an hour away, all four
 * poos tapped away.
 */
package com.taldenia.sleepywallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The wallpaper as the system shows it: 480x800 surfaces, which take the w480 folder. */
@RunWith(RobolectricTestRunner.class)
public class DogWallpaperEngineTest {
    /**
     * Asset prefix for the 480-wide folder; its images are decoded and compared pixel for pixel
     * with the screen.
     */
    private static final String DOG = "w480/dog/";
    /**
     * One hour in milliseconds, 3,600,000, used both as a hunger timer far beyond any test's run
     * and as the bound on the poo cooldown.
     */
    private static final long HOUR = 60 * 60 * 1000;
    // taps, in fractions of the dog's frame
    private static final float[] FOREHEAD = {.5f, .13f}, NOSE = {.5f, .25f}, BOWL = {.5f, .88f};
    /**
     * WallpaperHost.x scales fx by the frame height divided by 1.5, so these x fractions are
     * relative to a frame 1.5 times taller than wide.
     */
    private static final float[] CHIN_LEFT = {.25f, .36f}, CHIN_RIGHT = {.75f, .36f};
    /**
     * The two hands mirror each other around the frame's centre at .5.
     */
    private static final float[] LEFT_HAND = {.275f, .61f}, RIGHT_HAND = {.725f, .61f};

    private LiveWallpaper service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        service = Robolectric.setupService(LiveWallpaper.class);
        // The preference file the engine reads; WallpaperSettingTest shows the settings screen
        // writing into the same name.
        prefs = service.getSharedPreferences("sleepySetting", Context.MODE_PRIVATE);
    }

    private String key(int id) {
        return service.getString(id);
    }

    private WallpaperHost show() throws Exception {
        return new WallpaperHost(service, 480, 800);
    }

    /** A fed dog, its poo cleaned up: it idles. */
    private WallpaperHost calmDog() throws Exception {
        // Commit writes synchronously, so the engine built next already sees a fed dog whose
        // hunger is an hour off.
        prefs.edit().putBoolean(key(R.string.isHungryPrefs), false).putLong(key(R.string.hungryTimePrefs), HOUR).commit();
        WallpaperHost host = show();
        host.cleanUp();
        return host;
    }

    /**
     * With 2000 ms the host runs 50 steps and returns 100 names, a head and a body frame per step.
     */
    private static List<String> tap(WallpaperHost host, float[] at) {
        return host.tap(at[0], at[1], 2000);
    }

    /** The bowl as drawn: 1 to 3 portions of food, 0 empty while hungry, -1 empty while not. */
    private static int bowl(WallpaperHost host) throws Exception {
        // The pixel of food3 at (.5, .9) serves as the food colour; e.g. food showing at .92 and
        // .88 but not .84 gives 1 + 1 + 0 = 2.
        int food = host.asset(DOG + "food3.png", .5f, .9f);
        if (host.pixel(.5f, .92f) != food) {
            return host.pixel(.5f, .88f) == host.asset(DOG + "bowl_front_on.png", .5f, .88f) ? 0 : -1;
        }
        return 1 + (host.pixel(.5f, .88f) == food ? 1 : 0) + (host.pixel(.5f, .84f) == food ? 1 : 0);
    }

    /**
     * Frame names seen while the dog falls asleep or sleeps.
     */
    private static boolean dozing(String frame) {
        return frame.startsWith("sleeping") || frame.startsWith("fall_eye_same") || frame.startsWith("eye_then_fall")
                || frame.equals("dh_fall");
    }

    @Test
    public void wallpaperShowsEveryLayerAndDrawsAt25FramesASecondWhileVisible() throws Exception {
        // With no preferences stored, the dog starts with all four poos drawn.
        WallpaperHost host = show();

        assertEquals(host.asset("bg/640_1024.png", 0, 0), host.screen.getPixel(2, 2));
        assertEquals(host.asset(DOG + "d0.png", .5f, .25f), host.pixel(.5f, .25f));
        assertEquals(host.asset(DOG + "body_normal.png", .5f, .6f), host.pixel(.5f, .6f));
        assertEquals(host.asset(DOG + "bowl_front_on.png", .5f, .88f), host.pixel(.5f, .88f));
        assertEquals(4, host.poos());

        // frames counts lockCanvas calls, so it is reset to measure only the next second: 1000 /
        // 40 = 25 steps, one frame each.
        host.frames = 0;
        host.run(1000);
        assertEquals(25, host.frames);
        // Once hidden, the engine locks no canvas, so the count stays at 0.
        host.engine.onVisibilityChanged(false);
        host.frames = 0;
        host.run(1000);
        assertEquals(0, host.frames);
    }

    @Test
    public void surfaceSizePicksTheAssetFolderAndBackground() throws Exception {
        // A 320x480 surface takes the w320 folder and the matching background.
        WallpaperHost host = new WallpaperHost(service, 320, 480);
        int background = host.asset("bg/320_480.png", 0, 0);

        assertEquals(background, host.screen.getPixel(2, 2));
        // the w320 head is 112 px wide, centred: from x 104
        assertEquals(host.asset("w320/dog/d0.png", .5f, .25f), host.screen.getPixel(106, 180));
        // x 100 lies left of the head's edge at 104, so the background shows there.
        assertEquals(background, host.screen.getPixel(100, 180));
    }

    @Test
    public void eachPettingRegionGivesItsAnimation() throws Exception {
        WallpaperHost host = calmDog();

        assertTrue(tap(host, FOREHEAD).contains("dh1"));
        assertTrue(tap(host, CHIN_LEFT).contains("dcry1"));
        assertTrue(tap(host, CHIN_RIGHT).contains("dcry1"));
        assertTrue(tap(host, LEFT_HAND).containsAll(List.of("body_left_hand1", "body_left_hand2")));
        assertTrue(tap(host, RIGHT_HAND).containsAll(List.of("body_right_hand1", "body_right_hand2")));
        assertTrue(tap(host, NOSE).containsAll(List.of("dtnl", "dtnr")));
        // A tap near the top edge hits no region, so only idle frames may appear.
        assertTrue(Set.of("d0", "d2e1", "d2e2", "body_normal").containsAll(host.tap(.5f, .02f, 2000)));
    }

    @Test
    public void hungryDogEatsTheFilledBowlDownAndThenRefusesMore() throws Exception {
        WallpaperHost host = show();
        host.cleanUp();
        // The list starts with the bowl as first drawn; the default dog is hungry, so the expected
        // first entry is 0.
        List<Integer> bowls = new ArrayList<>(List.of(bowl(host)));

        // A tap with no wait, then 250 steps of 40 ms (10 s), recording each change of the drawn
        // bowl.
        host.tap(BOWL[0], BOWL[1], 0);
        for (int i = 0; i < 250; i++) {
            host.run(40);
            int shown = bowl(host);
            if (shown != bowls.get(bowls.size() - 1)) {
                bowls.add(shown);
            }
        }
        // Expected: the hungry empty bowl, a full bowl eaten down one portion at a time, the
        // hungry empty look once more, then the fed empty bowl.
        assertEquals(List.of(0, 3, 2, 1, 0, -1), bowls);
        // The fed dog turns its head away instead of eating.
        List<String> refusal = tap(host, BOWL);
        assertTrue(refusal.containsAll(List.of("dnoleft", "dnoright")));
        assertFalse(refusal.contains("deat0"));
    }

    @Test
    public void tappedPooGoesAndTheNextIsAnHourAway() throws Exception {
        WallpaperHost host = show();

        // Taps the first poo spot and waits two steps.
        host.tap(.94f, .55f, 80);
        assertEquals(3, host.poos());
        // Five more seconds bring no new poo; the cooldown bound leaves room for the roughly five
        // seconds run since the tap.
        host.run(5000);
        assertEquals(3, host.poos());
        assertEquals(3, host.field("poopCount"));
        assertTrue((long) host.field("pooCooldown") > HOUR - 6000);
    }

    @Test
    public void pooLyingAboutTurnsMoreActionsIntoRefusals() throws Exception {
        WallpaperHost host = show();
        // Spots are removed in list order, so each block below runs with one poo fewer.
        float[][] spots = WallpaperHost.POO_SPOTS;

        // 4 poos: a pat is refused; the chin is never refused
        assertTrue(tap(host, FOREHEAD).contains("dnoleft"));
        assertTrue(tap(host, CHIN_LEFT).contains("dcry1"));
        // 3: a pat is taken, the nose and food are refused
        host.tap(spots[0][0], spots[0][1], 80);
        assertTrue(tap(host, FOREHEAD).contains("dh1"));
        List<String> nose = tap(host, NOSE);
        assertTrue(nose.contains("dnoleft") && !nose.contains("dtnl"));
        List<String> food = tap(host, BOWL);
        assertTrue(food.contains("dnoleft") && !food.contains("deat0"));
        // 2: the nose is taken, the hands are refused
        host.tap(spots[1][0], spots[1][1], 80);
        assertTrue(tap(host, NOSE).contains("dtnl"));
        List<String> hand = tap(host, LEFT_HAND);
        assertTrue(hand.contains("dnoleft") && !hand.contains("body_left_hand2"));
        // 1: the hands are taken
        host.tap(spots[2][0], spots[2][1], 80);
        assertTrue(tap(host, RIGHT_HAND).contains("body_right_hand2"));
    }

    @Test
    public void swipingTheHomeScreenMakesTheDogLookLeftOrRight() throws Exception {
        WallpaperHost host = show();

        // Arguments are xOffset, yOffset, xStep, yStep, xPixels, yPixels; the offset rising from
        // .5 to .75 should bring only the look-left frames.
        host.engine.onOffsetsChanged(.5f, 0, .25f, 0, -240, 0);
        host.engine.onOffsetsChanged(.75f, 0, .25f, 0, -360, 0);
        List<String> rising = host.run(1500);
        // Falling back to .25 should bring only the look-right frames.
        host.engine.onOffsetsChanged(.25f, 0, .25f, 0, -120, 0);
        List<String> falling = host.run(1500);

        assertTrue(rising.containsAll(List.of("dl1", "dl4")) && !rising.contains("dr1"));
        assertTrue(falling.containsAll(List.of("dr1", "dr4")) && !falling.contains("dl1"));
    }

    @Test
    public void idleDogFallsAsleepOrOverAfterTheFallAsleepTime() throws Exception {
        // With no fall-asleep preference stored, nine seconds of idling show no dozing frame and
        // the next five do.
        WallpaperHost host = calmDog();

        assertFalse(host.run(9000).stream().anyMatch(DogWallpaperEngineTest::dozing));
        assertTrue(host.run(5000).stream().anyMatch(DogWallpaperEngineTest::dozing));
    }

    @Test
    public void alwaysSleepAndNoAutomaticWakeKeepTheDogAsleepUntilATap() throws Exception {
        // With sleepsuccess on, the dog reaches sleeping7 within 75 s and never shows dh_fall.
        prefs.edit().putBoolean(key(R.string.sleepsuccessPrefs), true).commit();
        List<String> wakesByItself = calmDog().run(75000);
        assertTrue(wakesByItself.containsAll(List.of("sleeping5", "sleeping7")));
        assertFalse(wakesByItself.contains("dh_fall"));

        // Adding sleepNoWakeAuto holds the dog at sleeping5, so only the tap below moves it on to
        // sleeping7.
        prefs.edit().putBoolean(key(R.string.sleepNoWakeAutoPrefs), true).commit();
        WallpaperHost host = calmDog();
        List<String> asleep = host.run(75000);
        assertTrue(asleep.contains("sleeping5") && !asleep.contains("sleeping7"));
        // the sleeping head lies 0.08 lower, its forehead with it
        assertTrue(host.tap(.5f, .21f, 1500).containsAll(List.of("sleeping7", "dh1")));
    }

    @Test
    public void hungerComesWhenItsTimerRunsOutAndTheNextEngineReadsItBack() throws Exception {
        // A one-second hunger timer, so hunger arrives during the 1500 ms wait after the tap.
        prefs.edit().putBoolean(key(R.string.isHungryPrefs), false).putLong(key(R.string.hungryTimePrefs), 1000).commit();
        WallpaperHost first = show();
        int hungry = first.asset(DOG + "bowl_front_on.png", .5f, .88f);

        // Until the timer runs out, the bowl is not drawn in its hungry look.
        assertNotEquals(hungry, first.pixel(.5f, .88f));
        first.tap(.94f, .55f, 1500);
        assertEquals(hungry, first.pixel(.5f, .88f));

        // Hiding the engine writes its state back: hunger, three poos left after the tap, a
        // cooldown near an hour, and the time it was hidden.
        first.engine.onVisibilityChanged(false);
        assertTrue(prefs.getBoolean(key(R.string.isHungryPrefs), false));
        assertEquals(3, prefs.getInt(key(R.string.shitlevelPrefs), 0));
        assertTrue(prefs.getLong(key(R.string.pooTimeCDPrefs), 0) > HOUR - 2000);
        long hidden = prefs.getLong(key(R.string.lastVisibleTimePrefs), 0);
        assertTrue(hidden > System.currentTimeMillis() - 60000);
        // Destroying it stores the spent hunger timer as zero or below.
        first.engine.onDestroy();
        assertTrue(prefs.getLong(key(R.string.hungryTimePrefs), 1) <= 0);

        // A new engine built from the same preferences shows the hungry bowl and the three poos.
        WallpaperHost next = show();
        assertEquals(hungry, next.pixel(.5f, .88f));
        assertEquals(3, next.poos());
    }

    @Test
    public void timeAwayBringsHungerAPooAnHourAndTheMealsSecondPoo() throws Exception {
        WallpaperHost host = show();
        host.cleanUp();
        // Feeding, then 8000 ms (200 steps), leaves the fed empty bowl, -1.
        tap(host, BOWL);
        host.run(8000);
        assertEquals(-1, bowl(host));

        host.engine.onVisibilityChanged(false);
        // Backdating the hidden time by 2.5 hours before showing again makes the engine count that
        // time away.
        prefs.edit().putLong(key(R.string.lastVisibleTimePrefs), System.currentTimeMillis() - 5 * HOUR / 2).commit();
        host.engine.onVisibilityChanged(true);
        host.run(80);

        // From a cleaned yard, the expected result is three poos and an empty bowl in its hungry
        // look.
        assertEquals(3, host.poos());
        assertEquals(0, bowl(host));
    }
}
