/*
 * Exercises JalveZoManager against a StubServer on a local port. The tests cover notification
 * icons, the profile id kept across init, coupon download and parsing with UTC dates, and sending
 * user data. They also cover the errors for no profile, an unknown profile (404) and malformed
 * JSON from a separate HttpServer. Results come through listeners: coupons wraps getCoupons in a
 * Coupons listener, and await pumps the main looper until it answers. setUp reinitialises on the
 * stub URL before each test, so a test that points the manager elsewhere does not affect the next.
 */
package it.near.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import it.near.sdk.operation.JalveZoUserProfile;
import it.near.sdk.reactions.couponplugin.CouponListener;
import it.near.sdk.reactions.couponplugin.model.Coupon;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** JalveZoManager against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalveZoManagerTest {

  /**
   * A profile the stub holds coupons and user data for.
   */
  private static final String PROFILE = "0c4d2e6f-8a1b-4c3d-9e5f-7a6b5c4d3e21";
  private static final String SDK_URL = "http://127.0.0.1:" + StubServer.PORT + "/sdk/";

  private StubServer server;

  @Before
  public void setUp() {
    server = StubServer.start();
    // Resetting the stub clears user data left by earlier tests; init then builds the manager this
    // test uses.
    server.reset();
    JalveZoManager.init(RuntimeEnvironment.getApplication(), SDK_URL);
  }

  @Test
  public void couponsProfileIdUserDataAndIcons() {
    JalveZoManager manager = JalveZoManager.getInstance();
    manager.setProximityNotificationIcon(11);
    manager.setPushNotificationIcon(12);
    // The icons end up in globalConfig fields, which are read directly here.
    assertEquals(11, manager.globalConfig.proximityNotificationIcon);
    assertEquals(12, manager.globalConfig.pushNotificationIcon);

    manager.setProfileId(PROFILE);
    // a restart: a new manager still holds the id
    JalveZoManager.init(RuntimeEnvironment.getApplication(), SDK_URL);
    manager = JalveZoManager.getInstance();
    assertEquals(PROFILE, profileId(manager));

    Coupons result = coupons(manager);
    assertNull(result.error);
    assertEquals(5, result.coupons.size());
    // Coupons come in the order the server lists them. Index 0 is the unredeemed coffee, index 3
    // has a redemption time and index 4 has no dates.
    Coupon coffee = result.coupons.get(0);
    assertEquals("Caffè omaggio", coffee.getTitle());
    assertEquals("1 caffè", coffee.value);
    assertEquals("FL-CAF-7Q2M", coffee.getSerial());
    assertEquals("r-bar-navona-caffe", coffee.getRecipeId());
    assertEquals("http://127.0.0.1:18089/img/caffe.png", coffee.getIconSet().fullSize);
    assertNull(coffee.getRedeemedAt());
    assertEquals("2025-01-15T16:40:12.000Z", result.coupons.get(3).getRedeemedAt());

    manager.setUserData("lang", "it");
    Map<String, String> batch = new HashMap<>();
    batch.put("gender", "F");
    batch.put("country_name", "Italia");
    manager.setBatchUserData(batch);
    // The expected map is the batch plus the single lang value, so both kinds of call must reach
    // the server.
    final Map<String, String> expected = new HashMap<>(batch);
    expected.put("lang", "it");
    // User data is sent in the background; after the wait, assertEquals shows the actual map if
    // the wait timed out.
    await(() -> server.getUserData(PROFILE).equals(expected));
    assertEquals(expected, server.getUserData(PROFILE));
  }

  @Test
  public void couponDatesAreReadInUtc() {
    TimeZone zone = TimeZone.getDefault();
    // With the default zone set to Europe/Rome, a parse in local time would shift the millisecond
    // values. The finally block restores the zone for other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
    try {
      JalveZoManager.getInstance().setProfileId(PROFILE);
      List<Coupon> coupons = coupons(JalveZoManager.getInstance()).coupons;
      Coupon coffee = coupons.get(0);
      assertEquals(1924988399000L, coffee.getExpiresAtDate().getTime()); // 2030-12-31T22:59:59Z
      assertEquals(1704067200000L, coffee.getRedeemableFromDate().getTime()); // 2024-01-01T00:00:00Z
      assertEquals(1741598100000L, coffee.getClaimedAtDate().getTime()); // 2025-03-10T09:15:00Z
      assertNull(coffee.getRedeemedAtDate());
      assertEquals(1736959212000L, coupons.get(3).getRedeemedAtDate().getTime()); // 2025-01-15T16:40:12Z
      Coupon bus = coupons.get(4);
      // The last coupon has none of these dates, and each getter gives null rather than failing.
      assertNull(bus.getExpiresAtDate());
      assertNull(bus.getRedeemableFromDate());
      assertNull(bus.getClaimedAtDate());
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void withoutProfileNoIdAndNoCoupons() {
    JalveZoManager manager = JalveZoManager.getInstance();
    final String[] error = new String[1];
    // No id was set in this test, so onError is expected. The assertion runs right after the call
    // with no await, so the callback must run before getProfileId returns.
    manager.getProfileId(new JalveZoUserProfile.ProfileFetchListener() {
      @Override public void onProfileId(String profileId) { throw new AssertionError(profileId); }
      @Override public void onError(String e) { error[0] = e; }
    });
    assertNotNull(error[0]);
    assertNotNull(coupons(manager).error);
  }

  @Test
  public void unknownProfileIsACouponError() {
    JalveZoManager.getInstance().setProfileId("no-such-profile");
    Coupons result = coupons(JalveZoManager.getInstance());
    // The error text is passed as the assertion message, so a failure shows what came back.
    assertTrue(result.error, result.error.contains("404"));
  }

  @Test
  public void badJsonIsACouponError() throws Exception {
    // Port 0 picks a free port. The handler sends truncated JSON with status 200, so the error
    // must come from parsing, not from HTTP.
    HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    bad.createContext("/", exchange -> {
      byte[] body = "{\"coupons\":[{\"title\":".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    bad.start();
    try {
      JalveZoManager.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + bad.getAddress().getPort() + "/");
      JalveZoManager.getInstance().setProfileId(PROFILE);
      Coupons result = coupons(JalveZoManager.getInstance());
      assertNull(result.coupons);
      assertNotNull(result.error);
    } finally {
      // stop(0) shuts the extra server down without waiting.
      bad.stop(0);
    }
  }

  /**
   * Works only if the listener is called before getProfileId returns; an error fails the test.
   */
  private static String profileId(JalveZoManager manager) {
    final String[] id = new String[1];
    manager.getProfileId(new JalveZoUserProfile.ProfileFetchListener() {
      @Override public void onProfileId(String profileId) { id[0] = profileId; }
      @Override public void onError(String error) { throw new AssertionError(error); }
    });
    return id[0];
  }

  private static Coupons coupons(JalveZoManager manager) {
    final Coupons result = new Coupons();
    manager.getCoupons(result);
    await(() -> result.done);
    // await returns on timeout as well, so this check turns a missing answer into a clear failure.
    assertTrue("no answer", result.done);
    return result;
  }

  /** Runs the main looper until the condition holds, for at most 5 seconds. */
  private static void await(BooleanSupplier condition) {
    // Deadline of 5000 ms. Each pass idles the main looper, so callbacks posted there run, then
    // sleeps 10 ms, giving at most about 500 passes.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Records whichever callback fires. Both set done, so await stops on an error as well as on
   * success.
   */
  private static class Coupons implements CouponListener {
    List<Coupon> coupons;
    String error;
    boolean done;

    @Override
    public void onCouponsDownloaded(List<Coupon> coupons) {
      this.coupons = coupons;
      done = true;
    }

    @Override
    public void onCouponDownloadError(String error) {
      this.error = error;
      done = true;
    }
  }
}
