/*
 * Tests the game class by opening its real window and playing it through its JavaFX scene: the
 * window layout, starting a round from the size field, hits and misses, finishing after ten hits,
 * the difficulty menu and retry. Each test gets a new stage from open, and close shuts it
 * afterwards. Scene actions and reads go through fx, which queues work on the FX thread and waits
 * for it. Private game state is read by reflection through field. Children of the root VBox are
 * looked up by index 0 to 4, so every helper depends on that layout order.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the real game in a real window and plays it as a user does, on the FX thread.
 */
class s21a2001Test {
	private s21a2001 app;
	private Stage stage;
	private VBox root;

	@BeforeAll
	static void startToolkit() {
		// Closing each test's only stage would otherwise shut the platform down, and later tests'
		// queued tasks would never run.
		Platform.setImplicitExit(false);
		// The toolkit can be started only once per JVM, so this runs once for the whole class.
		Platform.startup(() -> {});
	}

	@BeforeEach
	void open() throws Exception {
		fx(() -> {
			app = new s21a2001();
			stage = new Stage();
			app.start(stage);
			root = (VBox) stage.getScene().getRoot();
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> {
			stage.close();
			return null;
		});
	}

	@Test
	void startShowsTheWindow() throws Exception {
		assertEquals("マウス操作トレーニング", stage.getTitle());
		MenuBar mb = (MenuBar) root.getChildren().get(0);
		assertEquals("難易度の変更", mb.getMenus().get(0).getText());
		assertEquals(List.of("イージー", "ノーマル", "ハード", "エンドレス"),
				mb.getMenus().get(0).getItems().stream().map(MenuItem::getText).toList());
		assertInstanceOf(TextField.class, root.getChildren().get(1));
		assertEquals("経過時間: 0.00 s", label().getText());
		assertEquals(1400, canvas().getWidth());
		assertEquals(700, canvas().getHeight());
		assertEquals("retry", ((Button) root.getChildren().get(4)).getText());
	}

	@Test
	void integerSizeStartsARound() throws Exception {
		startRound("80");
		assertEquals(5, targets().size());
		for (Targe t : targets()) {
			assertEquals(80, t.getBsize());
			assertTrue(t.getBX() >= 0 && t.getBX() + 80 <= 1400 && t.getBY() >= 0 && t.getBY() + 80 <= 700);
		}
		// The timer needs real time to pass before the label moves off zero.
		Thread.sleep(300);
		assertNotEquals("経過時間: 0.00 s", fx(() -> label().getText()));
	}

	@Test
	void wrongSizeDrawsTheErrorAndStartsNothing() throws Exception {
		startRound("abc");
		Thread.sleep(100);
		assertEquals(0, targets().size());
		assertEquals("経過時間: 0.00 s", fx(() -> label().getText()));
		// Scans the band from x 200 to 1399 and y 250 to 309 for any pixel that is exactly red,
		// stopping at the first one found.
		PixelReader pr = fx(() -> canvas().snapshot(null, null).getPixelReader());
		boolean red = false;
		for (int x = 200; x < 1400 && !red; x++) {
			for (int y = 250; y < 310 && !red; y++) {
				red = pr.getColor(x, y).equals(Color.RED);
			}
		}
		assertTrue(red);
	}

	@Test
	void hitReplacesTheTargetAndMissChangesNothing() throws Exception {
		startRound("80");
		Targe hit = targets().get(0);
		hit(hit);
		assertEquals(5, targets().size());
		assertFalse(targets().contains(hit));
		assertEquals(1, field("point"));

		List<Targe> before = new ArrayList<>(targets());
		// The test relies on no target covering canvas point (1,1), so this click is a miss.
		click(1, 1);
		assertEquals(before, targets());
		assertEquals(1, field("point"));
	}

	@Test
	void tenthHitFinishesAndRanksTheFastestFirst() throws Exception {
		startRound("80");
		// The first round waits 500 ms before hitting and the second round waits only 100 ms, so
		// the second round should be the faster one.
		Thread.sleep(500);
		hitTimes(10);
		assertEquals(2, field("mode"));
		String shown = fx(() -> label().getText());
		// The label must not change after the round ends: it is read again after 100 ms and must
		// match.
		Thread.sleep(100);
		assertEquals(shown, fx(() -> label().getText()));

		fx(() -> { retry().fire(); return null; });
		startRound("80");
		Thread.sleep(100);
		hitTimes(10);
		// The ranking list must hold the faster time first.
		List<Double> times = (List<Double>) field("pastTimes");
		assertEquals(2, times.size());
		assertTrue(times.get(0) < times.get(1));
	}

	@Test
	void menuSetsTargetCountEndlessAndClearsRanking() throws Exception {
		// Menu items 0, 1 and 2 give 5, 3 and 1 targets.
		assertEquals(5, targetsAfterChoosing(0));
		assertEquals(3, targetsAfterChoosing(1));
		assertEquals(1, targetsAfterChoosing(2));
		hitTimes(10);
		assertEquals(1, ((List<?>) field("pastTimes")).size());

		// Item 3 gives 3 targets and empties the ranking, and ten hits then leave mode at 1.
		assertEquals(3, targetsAfterChoosing(3));
		assertEquals(0, ((List<?>) field("pastTimes")).size());
		hitTimes(10);
		assertEquals(1, field("mode"));
		assertEquals(3, targets().size());
	}

	@Test
	void retryGoesBackToTheStart() throws Exception {
		startRound("80");
		Thread.sleep(100);
		hitTimes(2);
		fx(() -> { retry().fire(); return null; });
		assertEquals(0, targets().size());
		assertEquals(0, field("point"));
		assertEquals("経過時間: 0.00 s", fx(() -> label().getText()));

		click(700, 350);
		assertEquals(5, targets().size());
	}

	@Test
	void hitCountsAnywhereInTheBoundingSquare() throws Exception {
		targetsAfterChoosing(2);
		Targe t = targets().get(0);
		// A click one pixel left of the square is a miss, while the corner at (BX+1, BY+1) is a
		// hit, so the hit test uses the whole square.
		click(t.getBX() - 1, t.getBY() + 40);
		assertEquals(0, field("point"));
		click(t.getBX() + 1, t.getBY() + 1);
		assertEquals(1, field("point"));
	}

	/**
	 * Fires the menu item and retry in one FX task, then starts a round with size 80.
	 */
	private int targetsAfterChoosing(int item) throws Exception {
		fx(() -> {
			((MenuBar) root.getChildren().get(0)).getMenus().get(0).getItems().get(item).fire();
			retry().fire();
			return null;
		});
		startRound("80");
		return targets().size();
	}

	private void startRound(String size) throws Exception {
		fx(() -> {
			((TextField) root.getChildren().get(1)).setText(size);
			return null;
		});
		click(700, 350);
	}

	private void hitTimes(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			hit(targets().get(0));
		}
	}

	private void hit(Targe t) throws Exception {
		// Integer halving aims at the centre: BX 100 with size 80 clicks x 140.
		click(t.getBX() + t.getBsize() / 2, t.getBY() + t.getBsize() / 2);
	}

	private void click(double x, double y) throws Exception {
		fx(() -> {
			// The point is converted to scene coordinates because dispatching to the canvas
			// derives the local x and y from the scene position. This way the handler sees the
			// same canvas point that was given here.
			Point2D p = canvas().localToScene(x, y);
			Event.fireEvent(canvas(), new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
	}

	private Canvas canvas() {
		return (Canvas) root.getChildren().get(3);
	}

	private Label label() {
		return (Label) root.getChildren().get(2);
	}

	private Button retry() {
		return (Button) root.getChildren().get(4);
	}

	private List<Targe> targets() throws Exception {
		// The list is copied, so a snapshot such as before is not changed when the game replaces
		// its entries.
		return new ArrayList<>((List<Targe>) field("lst"));
	}

	private Object field(String name) throws Exception {
		Field f = s21a2001.class.getDeclaredField(name);
		f.setAccessible(true);
		return fx(() -> f.get(app));
	}

	private static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// Blocks for up to ten seconds. An exception thrown in the task comes back wrapped in
		// ExecutionException, and a stalled FX thread causes a TimeoutException.
		return task.get(10, TimeUnit.SECONDS);
	}
}
