/*
 * Runs a JavaFX mouse-training game: the player enters a target size, clicks the canvas to start,
 * then clicks gold circles drawn at random spots while a timer counts up. Shared fields carry
 * state between the handlers: mode moves from 0 (waiting) to 1 (playing) to 2 (finished), lst
 * holds the live targets that redrawCanvas paints and getClickedCircleIndex tests, and point
 * counts hits. Each hit removes one target and adds another, so diff targets stay on screen.
 * Outside endless mode the tenth hit ends the round and lists the three best times; the retry
 * button returns to mode 0.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

public class s21a2001 extends Application {
	private Image back = new Image("back.png");    // 背景画像
	private Canvas cv = new Canvas(back.getWidth(), back.getHeight());  // キャンバスの宣言
	private GraphicsContext gc = cv.getGraphicsContext2D();   // グラフィックスコンテキストの取得
	private Color clr = Color.RED;  // 描画色
	private int mode = 0;	// 状態（0:開始待ち, 1:プレイ中, 2:終了）
	private TextField tf;
	/**
	 * Side length in pixels of each target's bounding square; replaced by the text field value
	 * when a round starts.
	 */
	private double bsize = 1.0;
	private ArrayList<Targe> lst = new ArrayList<>();
	private Label tlb;
	private long startTime = 0;
	private Timeline timeline;
	private int point = 0;
	/**
	 * Number of targets kept on screen at once: 5, 3 or 1, set from the menu.
	 */
	private int diff = 5;  // 難易度
	private boolean endlessMode = false;
	/**
	 * Finish times of completed rounds, kept sorted ascending so the first three are the best;
	 * only a menu choice clears it, so retries keep the ranking.
	 */
	private List<Double> pastTimes = new ArrayList<>();
	private double Seconds = 0;

	public void start(Stage primaryStage) throws Exception {

    	////////// メニュー //////////
    	MenuBar mb = new MenuBar();
    	Menu m1 = new Menu("難易度の変更");
    	mb.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY,null,null)));
    	MenuItem mi1 = new MenuItem("イージー");
    	MenuItem mi2 = new MenuItem("ノーマル");
    	MenuItem mi3 = new MenuItem("ハード");
    	MenuItem mi4 = new MenuItem("エンドレス");
    	mi1.setId("easy");
    	mi2.setId("nomal");
       	mi3.setId("hard");
       	mi4.setId("endless");
       	mb.getMenus().add(m1);  
       	ObservableList<MenuItem> ol1 = m1.getItems();
       	ol1.add(mi1);
       	ol1.add(mi2);
       	ol1.add(mi3);
       	ol1.add(mi4);
      	
       	MyEventHandler0 eh0 = new MyEventHandler0();
      	m1.addEventHandler(ActionEvent.ANY,eh0);

        // 背景画像の描画
      	gc.drawImage(back, 0, 0);

		gc.setFill(Color.BLACK);
		gc.setFont(new Font(50));
		gc.fillText("クリックしてスタート",400,cv.getHeight()/2);
      	
       	// cvに対するマウスイベントを検出するハンドラを登録
       	MyEventHandler eh = new MyEventHandler();
       	cv.addEventHandler(MouseEvent.ANY, eh);

       	Button bt = new Button("retry");
       	bt.setPrefWidth(80);
       	bt.setPrefHeight(30);
       	MyEventHandler1 eh1 = new MyEventHandler1();
       	bt.addEventHandler(ActionEvent.ANY, eh1);
       	
       	tlb = new Label("経過時間: 0.00 s");
        tlb.setFont(new Font(20));
       	tlb.setPrefSize(cv.getWidth(), 30);
       	tlb.setAlignment(Pos.CENTER);

		tf = new TextField("ターゲットサイズを整数で入力（推奨50～100）");
       	// Ticks every 10 ms, so the label and the finish time read from Seconds are at most about
       	// one tick behind the real time.
       	timeline = new Timeline(new KeyFrame(Duration.millis(10), e -> {
       		if(isRunning()) {
       			updateTime(tlb);
       		}
       	}));
       	timeline.setCycleCount(Animation.INDEFINITE);
       	
       	// レイアウトにコントロールインスタンスを追加
		VBox vb = new VBox();
		ObservableList<Node> ol = vb.getChildren();
		ol.add(mb);
		ol.add(tf);
		ol.add(tlb);
		ol.add(cv);
		ol.add(bt);
		vb.setBackground(null);
		
		// シーンにレイアウトを追加
		Scene s = new Scene(vb);
		s.setFill(Color.LIGHTSLATEGREY);
		primaryStage.setScene(s);
		primaryStage.setTitle("マウス操作トレーニング");
		primaryStage.show();
	}
	
	private class MyEventHandler implements EventHandler<MouseEvent> {
		// [引数] e … 発生したイベントの情報を保持している。
		public void handle(MouseEvent e) {
			//イベントの種類と座標を取得
			EventType<MouseEvent> t = (EventType<MouseEvent>)e.getEventType();
			double x = e.getX();
			double y = e.getY();

			if (t == MouseEvent.MOUSE_CLICKED) {
				if (mode == 0) {
					// The placeholder text fails this check, so the player must replace it with a
					// number before a click can start a round.
					if (tfcheck(tf.getText()) == true) {
						mode = 1;
						// lst is still empty here, so this only repaints the background and wipes
						// the start prompt; the targets below are drawn as each one is created.
						redrawCanvas();

						bsize = Integer.parseInt(tf.getText());
						for (int i = 0; i < diff; i++) {
							createTargets();
						}
						startTimer(timeline);

					} else {
						gc.setFill(Color.RED);
						gc.setFont(new Font(50));
						gc.fillText("テキストフィールドには整数を入力してください。", 200, cv.getHeight()/2 - 50);
					}
				} else if (mode == 1) {
					// The canvas is snapshotted to read the colour of the clicked pixel, and the
					// hit test below runs only when that pixel's green component is not exactly
					// 0.9.
					WritableImage writableImage = new WritableImage((int) cv.getWidth(), (int) cv.getHeight());

					// Canvasの内容をWritableImageにコピー
					cv.snapshot(null, writableImage);

					// WritableImageからピクセルの色を取得
					Color color = writableImage.getPixelReader().getColor((int) x, (int) y);

					// 色の判定
					double green = color.getGreen(); // 緑の量

					// 緑の量が0.9以外の場合に、クリックした座標のターゲットを探す
					if (0.9 < green || green < 0.9) {
						int index = getClickedCircleIndex(x, y);
						if (index != -1) {
							// Removing before creating keeps the list size at diff; redrawCanvas
							// then paints over the removed circle and redraws the survivors plus
							// the new one.
							lst.remove(index);

							createTargets();
							redrawCanvas();
							point++;
							
							if (endlessMode == false && point >= 10) {
								mode = 2;
								stopTimer(timeline);
								
								gc.setFill(Color.BLACK);
								gc.setFont(new Font(80));
								gc.fillText("Finish",450, cv.getHeight()/2);
								
								// Sorting puts the fastest time first; with times 12.3, 9.8, 15.1
								// and 11.0 the lines printed are 9.80, 11.00 and 12.30.
								pastTimes.add(Seconds);
								Collections.sort(pastTimes);
														
								// トップスリーまで表示
							    int size = Math.min(3, pastTimes.size());
							    String ft = "";
							    for (int i = 0; i < size; i++) {
							    	ft += (i+1) + " : " + String.format("%.2f", pastTimes.get(i)) + "s" + "\n";
                                    
							    }
							    gc.setFill(Color.BLACK);
								gc.setFont(new Font(20));
								gc.fillText(ft, 500, cv.getHeight()/2 + 80);
							}
						}
					}
				}			
			}
		}
	}
	
	private class MyEventHandler0 implements EventHandler<ActionEvent> {
		public void handle(ActionEvent e) {
			MenuItem mi = (MenuItem)e.getTarget();

			// Each choice sets how many targets stay on screen; endless uses three targets and has
			// no hit limit.
			if(mi.getId() == "easy") {
				diff = 5;
				endlessMode = false;
			}
			else if(mi.getId() == "nomal") {
				diff = 3;
				endlessMode = false;
			}
			else if(mi.getId() == "hard") {
				diff = 1;
				endlessMode = false;
			}
			else if(mi.getId().equals("endless")){
				diff = 3;
				endlessMode = true;
			}

			// Any menu choice wipes the ranking, so stored times always come from a single
			// setting.
			pastTimes.clear();
		}
	}
	
	private class MyEventHandler1 implements EventHandler<ActionEvent> {
		public void handle(ActionEvent e) {
			// Returns to the waiting state without touching pastTimes, so the best times survive a
			// retry.
			mode = 0;
			lst.clear();
			stopTimer(timeline);
			tlb.setText("経過時間: 0.00 s");
			point = 0;
			
			redrawCanvas();
			gc.setFill(Color.BLACK);
			gc.setFont(new Font(50));
			gc.fillText("クリックしてスタート",400,cv.getHeight()/2);
		}
	}

	private void createTargets() {
		// The origin falls in [bsize, width - 2*bsize) horizontally and [bsize, height - bsize)
		// vertically; for example, on a 1200-pixel-wide background with bsize 50, tx lies in [50,
		// 1100), so the circle ends before x = 1150.
		double tx = bsize + Math.random() * (back.getWidth() - bsize*3);  // キャンバス内部の有効な値になるように範囲を指定してtx,tyを生成
		double ty = bsize + Math.random() * (back.getHeight() - bsize*2);  // （円がキャンバス外に出ないように）

		gc.setFill(Color.GOLD);
	    gc.fillOval(tx, ty, bsize, bsize);
	    gc.setStroke(Color.BLACK);
	    gc.strokeOval(tx, ty, bsize, bsize);

	    lst.add(new Targe(tx, ty, bsize));
	}

	/**
	 * Tests the click against each target's bounding square, not the circle, and returns the first
	 * match in list order or -1. For a target at (100, 200) with size 60, a click at (105, 205)
	 * counts as a hit though it lies just outside the circle.
	 */
	private int getClickedCircleIndex(double x, double y) {
	    for (int i = 0; i < lst.size(); i++) {
	        Targe targe = lst.get(i);
	        double pbx = targe.getBX();
	        double pby = targe.getBY();
	        double pex = pbx + targe.getBsize();
	        double pey = pby + targe.getBsize();

	        if (x >= pbx && x <= pex && y >= pby && y <= pey) {
	            return i;
	        }
	    }
	    return -1;
	}

	/**
	 * Accepts any text Integer.parseInt accepts, a leading sign included, and rejects blanks,
	 * decimals and values outside the int range.
	 */
	private boolean tfcheck(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Painting the full background first erases every earlier drawing, messages included, before
	 * the stored targets are redrawn in list order.
	 */
	private void redrawCanvas() {
	    gc.drawImage(back, 0, 0);
	    for (Targe targe : lst) {
	        gc.setFill(Color.GOLD);
	        gc.fillOval(targe.getBX(), targe.getBY(), targe.getBsize(), targe.getBsize());
	        gc.setStroke(Color.BLACK);
	        gc.strokeOval(targe.getBX(), targe.getBY(), targe.getBsize(), targe.getBsize());
	    }
	}

    private boolean isRunning() {
        return startTime != 0;
    }

    private void startTimer(Timeline tl) {
        startTime = System.currentTimeMillis();
        tl.play();
    }

    private void stopTimer(Timeline tl) {
        tl.stop();
    }

    /**
     * Example: a start at 1000 ms and a tick at 13456 ms gives 12.456 s, shown as 12.46 s.
     */
    private void updateTime(Label tlb) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        Seconds = elapsedTime / 1000.0;
        tlb.setFont(new Font(20));
        tlb.setText("経過時間: " + String.format("%.2f", Seconds) + " s");
    }

	public static void main(String args[]) {
		launch(args);
	}
}
