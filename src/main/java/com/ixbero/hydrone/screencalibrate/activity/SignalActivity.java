/*
 * Shows live infrared-pair signal levels that a USB service sends over EventBus, and lists pairs
 * whose readings look faulty. onCreate picks a layout by screen width, binds the views, registers
 * on EventBus and then starts Service_usb. DeviceInfo supplies board and pair layout,
 * CalibrationInfoEvent fills the board summary text, and each FrameEvent splits one byte buffer
 * into six rows for six charts and builds the fault text. Filter mode, shown-pair counts, screen
 * size and paging live in static CalibrationState fields that the page buttons and charts share.
 */
package com.ixbero.hydrone.screencalibrate.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.touch.calibrate.CalibrationState;
import app.touch.model.CalibrationInfoEvent;
import app.touch.model.DeviceInfo;
import app.touch.model.FrameEvent;
import app.touch.model.StatusResult;
import app.ui.FullscreenHelper;

import com.ixbero.hydrone.screencalibrate.R;
import com.ixbero.hydrone.screencalibrate.service.Service_usb;
import com.ixbero.hydrone.screencalibrate.touchview.SignalView;
import com.ixbero.hydrone.screencalibrate.view.TipDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignalActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Board and pair totals from the last CalibrationInfoEvent, used only to build the board
	 * summary text.
	 */
	private int xCount = 0;
	private int yCount = 0;
	private int xPairCount = 0;
	private int yPairCount = 0;

	private int[] xBoardSizes = new int[20];
	private int[] yBoardSizes = new int[20];
	/**
	 * Per-board label positions: half the board size, plus 2 on the first and last board.
	 */
	private int[] xLabelOffsets = new int[20];
	private int[] yLabelOffsets = new int[20];

	/**
	 * Parallel lists indexed by channel position on an axis, holding 1-based board and pair
	 * numbers for the fault text; they are rebuilt only when the frame's channel counts change.
	 */
	private ArrayList<String> xBoardNames = new ArrayList<>();
	private ArrayList<String> yBoardNames = new ArrayList<>();
	private ArrayList<String> xPairNames = new ArrayList<>();
	private ArrayList<String> yPairNames = new ArrayList<>();

	/**
	 * Layout from DeviceInfo; rebuildPairLists rejects more than 24 X boards or 15 Y boards.
	 */
	private byte xBoardCount = 0;
	private byte yBoardCount = 0;

	private int xTotalPairs = 0;
	private int yTotalPairs = 0;
	private int xValidPairs = 0;
	private int yValidPairs = 0;

	private byte[] xPairsPerBoard = new byte[24];
	private byte[] yPairsPerBoard = new byte[15];

	/**
	 * Six rows, three X then three Y, each able to hold 1024 bytes of one frame segment.
	 */
	private byte[][] rawPairData = new byte[6][1024];

	/**
	 * Counts from the previous frame, so syncBoardCounts can tell whether the pair lists must be
	 * rebuilt.
	 */
	private int[] lastBoardCounts = new int[6];
	private int[] boardCounts = new int[6];

	private TextView devInfoView;
	private TextView pairInfoView;
	private TextView agcInfoView;
	private TextView xBoardInfoView;
	private TextView yBoardInfoView;
	private TextView pageView;

	private SignalView pairChart1;
	private SignalView pairChart2;
	private SignalView pairChart3;
	private SignalView pairChart4;
	private SignalView pairChart5;
	private SignalView pairChart6;

	private Button quitButton;
	private Button previousPageButton;
	private Button nextPageButton;

	private TipDialog tipDialog;

	private Intent serviceIntent;

	private SparseArray<SignalView> pageCharts = new SparseArray<>();

	/**
	 * faultCount is a one-element out-parameter: it is zeroed here, set by buildLabelsWithCounts
	 * and then added to by buildLabelsSimple. It is called before the current frame is copied, so
	 * it reads the rawPairData left by the previous frame. A gain note is added only when all six
	 * AGC levels pass a limit: with every level at 8, the first test fails and agc_over is shown.
	 */
	private String buildInfoText(int[] faultCount)
	{
		String txt = "";

		faultCount[0] = 0;

		syncBoardCounts();

		txt = getString(R.string.transmiter) + ":" + "\r\n";
		txt += buildLabelsWithCounts(faultCount);
		txt += buildLabelsSimple(faultCount);

		if (CalibrationState.agcLevel0 > 8 && CalibrationState.agcLevel1 > 8 && CalibrationState.agcLevel2 > 8
			&& CalibrationState.agcLevel3 > 8 && CalibrationState.agcLevel4 > 8 && CalibrationState.agcLevel5 > 8)
		{
			txt += getString(R.string.gain_too_high);
		} else if (CalibrationState.agcLevel0 > 7 && CalibrationState.agcLevel1 > 7 && CalibrationState.agcLevel2 > 7
			&& CalibrationState.agcLevel3 > 7 && CalibrationState.agcLevel4 > 7 && CalibrationState.agcLevel5 > 7)
		{
			txt += getString(R.string.agc_over);
		}

		return txt;
	}

	/**
	 * A channel is listed when its bytes in rows 2 and 1 are both below 63 unsigned, up to five
	 * per axis, and each axis is padded to five lines so the text keeps a fixed height. lowRun
	 * counts channels low in row 1, drops by one on a good channel and carries from X into Y; once
	 * it passes 2 it gains 1000 on every further low. For low, low, low it goes 1, 2, 1003, so the
	 * frame then counts as faulty.
	 */
	private String buildLabelsWithCounts(int[] faultCount)
	{
		int xLimitCount = 0;
		int yLimitCount = 0;
		int lowRun = 0;
		int i = 0;
		String txt = "";

		for (i = 0; i < boardCounts[1]; i++)
		{
			if ((rawPairData[2][i] & 0xFF) < 63
				&& (rawPairData[1][i] & 0xFF) < 63)
			{
				String txt_1 = "X:" + xBoardNames.get(i) + "(PCB)-" + xPairNames.get(i);
				txt += (txt_1 + "\r\n");
				xLimitCount++;

				// When the fifth listed channel breaks the loop, lowRun is not updated for it.
				if (xLimitCount >= 5)
				{
					break;
				}
			}

			if ((rawPairData[1][i] & 0xFF) < 63)
			{
				lowRun++;

				if (lowRun > 2)
				{
					lowRun += 1000;
				}

				continue;
			}

			if (lowRun > 0)
			{
				lowRun--;
			}
		}

		for (i = xLimitCount; i < 5; i = i + 1)
		{
			txt += "\r\n";
		}

		for (i = 0; i < boardCounts[4]; i++)
		{
			if ((rawPairData[5][i] & 0xFF) < 63
				&& (rawPairData[4][i] & 0xFF) < 63)
			{
				String txt_1 = "Y:" + yBoardNames.get(i) + "(PCB)-" + yPairNames.get(i);
				txt += (txt_1 + "\r\n");
				yLimitCount++;
				if (yLimitCount >= 5)
				{
					break;
				}
			}

			if ((rawPairData[4][i] & 0xFF) < 63)
			{
				lowRun++;

				if (lowRun > 2)
				{
					lowRun += 1000;
				}

				continue;
			}

			if (lowRun > 0)
			{
				lowRun--;
			}

		}

		for (i = yLimitCount; i < 5; i = i + 1)
		{
			txt += "\r\n";
		}

		faultCount[0] = xLimitCount + yLimitCount + lowRun;

		return txt;
	}

	/**
	 * Tries filters 5, 3 and then 0, keeping the first one whose shown pairs equal the frame's
	 * channel counts in rows 1 and 4. This overwrites the pairFilter set by DeviceInfo.
	 */
	private void updateBoardSelection() //如果需要选取信号显示   则需修改CalibrationState.pairFilter的值
	{
		CalibrationState.pairFilter = 5;
		rebuildPairLists();

		if ((xValidPairs == boardCounts[1])
			&& (yValidPairs == boardCounts[4]))
		{
			CalibrationState.xShownPairs = xValidPairs;
			CalibrationState.yShownPairs = yValidPairs;
			return;
		}

		CalibrationState.pairFilter = 3;
		rebuildPairLists();

		if ((xValidPairs == boardCounts[1])
			&& (yValidPairs == boardCounts[4]))
		{
			CalibrationState.xShownPairs = xValidPairs;
			CalibrationState.yShownPairs = yValidPairs;
			return;
		}

		CalibrationState.pairFilter = 0;
		rebuildPairLists();

		if ((xValidPairs == boardCounts[1])
			&& (yValidPairs == boardCounts[4]))
		{
			CalibrationState.xShownPairs = xValidPairs;
			CalibrationState.yShownPairs = yValidPairs;
			return;
		}

		// No filter matched, for example when no DeviceInfo came yet and the lists are empty, so
		// every channel is labelled board 1, pairs 1..n; the lists then match the frame's channel
		// counts as the label builders need.
		xBoardNames.clear();
		yBoardNames.clear();
		xPairNames.clear();
		yPairNames.clear();

		xValidPairs = 0;
		yValidPairs = 0;
		xTotalPairs = 0;
		yTotalPairs = 0;

		for (int i = 0; i < boardCounts[1]; i++)
		{
			xBoardNames.add("1");
			xPairNames.add(String.valueOf(i + 1));
		}

		for (int i = 0; i < boardCounts[4]; i++)
		{
			yBoardNames.add("1");
			yPairNames.add(String.valueOf(i + 1));
		}

		xValidPairs = boardCounts[1];
		yValidPairs = boardCounts[4];
		CalibrationState.xShownPairs = xValidPairs;
		CalibrationState.yShownPairs = yValidPairs;
	}

	/**
	 * getRealSize gives the full display size, including system bars; onCreate uses the width to
	 * choose the layout.
	 */
	public void readScreenSize()
	{
		Display d = getWindow().getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		Point point = new Point();

		d.getRealSize(point);
		CalibrationState.screenWidth = point.x;
		CalibrationState.screenHeight = point.y;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN); // 不显示系统标题，放在setContentView之上

		// Must run before setContentView, because the layout choice reads the width it stores.
		readScreenSize();

		if (CalibrationState.screenWidth >= 3840)
		{
			setContentView(R.layout.activity_signal_3840_2160);
		} else
		{
			setContentView(R.layout.activity_signal);
		}

		FullscreenHelper.apply(this);
		initViews();

		// Runs after initViews because event handlers write to the views.
		registerAndStartService();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(SignalActivity.this);

		if (serviceIntent != null)
		{
			stopService(serviceIntent);
		}
	}

	/**
	 * Registers before starting the service so events posted as soon as it starts can reach this
	 * activity.
	 */
	private void registerAndStartService()
	{
		EventBus.getDefault().register(this);

		serviceIntent = new Intent(SignalActivity.this, Service_usb.class);
		serviceIntent.putExtra("launch_mode", 2);
		startService(serviceIntent);
	}

	/**
	 * Guards the six arraycopy calls in the frame handler: each count must lie in 0..1024 to fit
	 * its row, and their sum, kept in a long so it cannot overflow, must not exceed the data
	 * length. A null buffer fails.
	 */
	private boolean frameFitsBuffers(byte[] data)
	{
		if (data == null)
		{
			return false;
		}

		long total = 0;

		for (int i = 0; i < boardCounts.length; i++)
		{
			if (boardCounts[i] < 0 || boardCounts[i] > rawPairData[i].length)
			{
				return false;
			}

			total += boardCounts[i];
		}

		return total <= data.length;
	}

	/**
	 * Copies any changed counts and rebuilds the pair lists once if at least one of the six
	 * changed.
	 */
	private void syncBoardCounts()
	{
		int changed = 0;

		for (int i = 0; i < 6; i++)
		{
			if (lastBoardCounts[i] != boardCounts[i])
			{
				lastBoardCounts[i] = boardCounts[i];
				changed++;
			}
		}

		if (changed > 0)
		{
			updateBoardSelection();
		}
	}

	private void initViews()
	{
		pairChart1 = findViewById(R.id.tvPairChart1);
		pairChart2 = findViewById(R.id.tvPairChart2);
		pairChart3 = findViewById(R.id.tvPairChart3);
		pairChart4 = findViewById(R.id.tvPairChart4);
		pairChart5 = findViewById(R.id.tvPairChart5);
		pairChart6 = findViewById(R.id.tvPairChart6);

		pairInfoView = findViewById(R.id.tvPairInfo);
		xBoardInfoView = findViewById(R.id.tvXBoardInfo);
		yBoardInfoView = findViewById(R.id.tvYBoardInfo);
		devInfoView = findViewById(R.id.tvDevInfo);
		pageView = findViewById(R.id.tvPage);
		agcInfoView = findViewById(R.id.tvAgcInfo);

		quitButton = findViewById(R.id.btnQuit);
		previousPageButton = findViewById(R.id.btnPreviousPage);
		nextPageButton = findViewById(R.id.btnNextPage);

		quitButton.setOnClickListener(this);
		previousPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);

		{
			// Paging is off until a frame has set the page count.
			previousPageButton.setEnabled(false);
			nextPageButton.setEnabled(false);
		}

		// Keys 0..5 match the order refreshPage walks when it sets each chart's page.
		pageCharts.put(0, pairChart1);
		pageCharts.put(1, pairChart2);
		pageCharts.put(2, pairChart3);
		pageCharts.put(3, pairChart4);
		pageCharts.put(4, pairChart5);
		pageCharts.put(5, pairChart6);

		this.tipDialog = new TipDialog(this);
	}

	@Override
	public void onClick(View v)
	{
		// btnConfirm and btnCancel are not wired in initViews but are still handled; confirm
		// starts the service again with the same intent.
		switch (v.getId())
		{
			case R.id.btnConfirm:
			{
				startService(serviceIntent);
				break;
			}

			case R.id.btnCancel:
			case R.id.btnQuit:
			{
				finish();
				break;
			}

			case R.id.btnPreviousPage:
			{
				// The index is not clamped here; updatePageButtons disables the buttons at the
				// ends.
				CalibrationState.pageIndex--;
				refreshPage();
				break;
			}

			case R.id.btnNextPage:
			{
				CalibrationState.pageIndex++;
				refreshPage();
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * With pageCount 3, index 0 enables only next, 1 enables both and 2 enables only previous. An
	 * index outside 0..pageCount-1 matches no branch and leaves the buttons as they were.
	 */
	private void updatePageButtons()
	{
		if (CalibrationState.pageCount == 0 || CalibrationState.pageCount == 1)
		{
			this.previousPageButton.setEnabled(false);
			this.nextPageButton.setEnabled(false);
		} else if (CalibrationState.pageIndex == 0 && CalibrationState.pageCount > 1)
		{
			this.previousPageButton.setEnabled(false);
			this.nextPageButton.setEnabled(true);
		} else if (CalibrationState.pageIndex > 0 && (CalibrationState.pageCount - CalibrationState.pageIndex) > 1)
		{
			this.previousPageButton.setEnabled(true);
			this.nextPageButton.setEnabled(true);
		} else if (CalibrationState.pageIndex == CalibrationState.pageCount - 1 && CalibrationState.pageCount > 1)
		{
			this.previousPageButton.setEnabled(true);
			this.nextPageButton.setEnabled(false);
		}
	}

	private void setPageText(String name)
	{
		this.pageView.setText(name);
	}

	private void refreshPage()
	{
		updatePageButtons();
		setPageText(CalibrationState.getPageLabel());

		for (int i = 0; i < pageCharts.size(); i++)
		{
			SignalView signalView = pageCharts.get(i);
			signalView.setPage(CalibrationState.pageIndex);
		}
	}

	/**
	 * Empties the lists and totals, then returns early with them empty if a board count or any
	 * board's pair count is out of range. Pair counts are at most 64 after the check, so the
	 * signed byte sums are non-negative. pairIndex runs across all boards on one axis, while pair
	 * restarts at 0 on each board.
	 */
	void rebuildPairLists()
	{
		xBoardNames.clear();
		yBoardNames.clear();
		xPairNames.clear();
		yPairNames.clear();

		xValidPairs = 0;
		yValidPairs = 0;
		xTotalPairs = 0;
		yTotalPairs = 0;

		if (xBoardCount > 24)
		{
			return;
		} else if (yBoardCount > 15)
		{
			return;
		}

		for (int i = 0; i < xBoardCount; i++)
		{
			if ((xPairsPerBoard[i] & 0xFF) > 64)
			{
				return;
			}

			xTotalPairs += xPairsPerBoard[i];
		}

		for (int i = 0; i < yBoardCount; i++)
		{
			if ((yPairsPerBoard[i] & 0xFF) > 64)
			{
				return;
			}
			yTotalPairs += yPairsPerBoard[i];
		}

		int pairIndex = 0;

		for (int board = 0; board < xBoardCount; board++)
		{
			byte pairs = xPairsPerBoard[board];

			for (int pair = 0; pair < pairs; pair++)
			{
				// Axis 1 means X, so shouldShowPair compares against xTotalPairs.
				if (shouldShowPair(pairIndex, pair, 1) > 0)
				{
					xBoardNames.add(String.valueOf(board + 1));
					xPairNames.add(String.valueOf(pair + 1));
					xValidPairs = xValidPairs + 1;
				}

				pairIndex++;
			}
		}

		pairIndex = 0;

		for (int board = 0; board < yBoardCount; board++)
		{
			byte pairs = yPairsPerBoard[board];

			for (int pair = 0; pair < pairs; pair++)
			{
				if (shouldShowPair(pairIndex, pair, 0) > 0)
				{
					yBoardNames.add(String.valueOf(board + 1));
					yPairNames.add(String.valueOf(pair + 1));
					yValidPairs = yValidPairs + 1;
				}

				pairIndex++;
			}
		}
	}

	/**
	 * Same layout as buildLabelsWithCounts, but tests rows 0 and 1 for X and rows 3 and 4 for Y,
	 * and adds its listed counts to faultCount with no run penalty.
	 */
	String buildLabelsSimple(int[] faultCount)
	{
		int i = 0;
		int xLimitCount = 0;
		int yLimitCount = 0;
		String labels = "";

		for (i = 0; i < boardCounts[1]; i = i + 1)
		{
			if ((rawPairData[0][i] & 0xFF) < 63
				&& (rawPairData[1][i] & 0xFF) < 63)
			{
				labels += "X:" + xBoardNames.get(i) + "(PCB)-" + xPairNames.get(i) + "\r\n";
				xLimitCount = xLimitCount + 1;

				if (xLimitCount >= 5)
				{
					break;
				}
			}
		}

		for (i = xLimitCount; i < 5; i = i + 1)
		{
			labels += "\r\n";
		}

		for (i = 0; i < boardCounts[4]; i = i + 1)
		{
			if ((rawPairData[3][i] & 0xFF) < 63
				&& (rawPairData[4][i] & 0xFF) < 63)
			{
				labels += "Y:" + yBoardNames.get(i) + "(PCB)-" + yPairNames.get(i) + "\r\n";
				yLimitCount = yLimitCount + 1;

				if (yLimitCount >= 5)
				{
					break;
				}
			}
		}

		for (i = yLimitCount; i < 5; i = i + 1)
		{
			labels += "\r\n";
		}

		faultCount[0] += xLimitCount;
		faultCount[0] += yLimitCount;

		return labels;
	}

	/**
	 * Returns 1 to show the pair and 0 to hide it. Filter 0 shows all. Filter 3 keeps the first
	 * and last five pairs of the axis and only even indices between them: with 20 pairs, 5, 7, 9,
	 * 11 and 13 are hidden, so 15 remain.
	 */
	int shouldShowPair(int pair, int pairOnBoard, int axis)
	{
		if (CalibrationState.pairFilter == 0)
		{
			return 1;
		}

		if (CalibrationState.pairFilter == 3)
		{
			int count = 0;

			if (axis > 0)
			{
				count = xTotalPairs;
			} else
			{
				count = yTotalPairs;
			}

			if (pair >= 5 && pair < count - 5)
			{
				if (pair % 2 == 1)
				{
					return 0;
				}
			}

			return 1;
		}

		// Any other filter works in 16-pair groups of the on-board index. Even groups keep even
		// positions; odd groups keep position 0 and odd positions. On-board 16 and 17 are kept; 18
		// falls through to the edge tests below.
		int group = pairOnBoard / 16;
		int idx = pairOnBoard % 16;

		if (group % 2 == 1)
		{
			if (idx != 0)
			{
				if (idx % 2 == 1)
				{
					return 1;
				}
			} else
			{
				return 1;
			}
		} else
		{
			if (idx % 2 == 0)
			{
				return 1;
			}
		}

		// Pairs within pairFilter of either end of the axis are always shown.
		if (pair < CalibrationState.pairFilter)
		{
			return 1;
		}

		if (axis > 0)
		{
			if (pair >= xTotalPairs - CalibrationState.pairFilter)
			{
				return 1;
			}

		} else
		{
			if (pair >= yTotalPairs - CalibrationState.pairFilter)
			{
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Replaces the layout arrays with the event's arrays and resets the shown counts; the pair
	 * lists are rebuilt only when a later frame changes the channel counts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DeviceInfo info)
	{
		agcInfoView.setText(info.getAgcLevels());
		CalibrationState.pairFilter = info.getPairFilter();

		xBoardCount = info.getXBoardCount();
		yBoardCount = info.getYBoardCount();

		xPairsPerBoard = info.getXPairsPerBoard();
		yPairsPerBoard = info.getYPairsPerBoard();

		CalibrationState.xShownPairs = 0;
		CalibrationState.yShownPairs = 0;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(StatusResult result)
	{
		// On failure the service is stopped and the dialog is shown, whose buttons onClick
		// handles.
		if (!result.isSuccess())
		{
			stopService(serviceIntent);
			devInfoView.setText(getString(R.string.device_is_not_connected));

			tipDialog.setTexts(getString(R.string.warm_tip), getString(R.string.device_is_not_connected));
			tipDialog.show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CalibrationInfoEvent evt)
	{
		String x_textHead = "";
		String y_textHead = "";

		xCount = evt.getXBoardCount();
		yCount = evt.getYBoardCount();
		xPairCount = evt.getXPairCount();
		yPairCount = evt.getYPairCount();

		// The Y text is also built inside this branch, so when xCount is 0 both board texts are
		// set empty.
		if (xCount > 0)
		{
			x_textHead = getString(R.string.x_include) + " (" + String.valueOf(xCount) + ") " + getString(R.string.pcb_boards) + ""
				+ ", (" + String.valueOf(xPairCount) + ") " + getString(R.string.infrared_pairs) + "" + ". "
				+ getString(R.string.infrared_pairs_in_every_pcb_board) + " ";

			// Limits xCount to the 20 entries of xLabelOffsets.
			if (xCount < 20)
			{
				xBoardSizes = evt.getXBoardSizes();

				for (int i = 0; i < xCount; ++i)
				{
					int num = i + 1;

					// Sizes are joined by "~", so 16, 16 and 8 give "16~16~8".
					if (num == xCount)
					{
						x_textHead += String.valueOf(xBoardSizes[i]);
					} else
					{
						x_textHead += String.valueOf(xBoardSizes[i]) + "~";
					}
				}

				for (int i = 0; i < xCount; ++i)
				{
					// For sizes 16, 16 and 8 the offsets are 10, 8 and 6; a single board gets only
					// the first-board +2.
					xLabelOffsets[i] = xBoardSizes[i] / 2;

					if (i == 0)
					{
						xLabelOffsets[i] += 2;
					} else if (i == xCount - 1)
					{
						xLabelOffsets[i] += 2;
					}
				}
			}

			y_textHead = getString(R.string.y_include) + " (" + String.valueOf(yCount) + ") " + getString(R.string.pcb_boards) + ""
				+ ", (" + String.valueOf(yPairCount) + ") " + getString(R.string.infrared_pairs) + "" + ". "
				+ getString(R.string.infrared_pairs_in_every_pcb_board) + " ";

			if (yCount < 20)
			{
				yBoardSizes = evt.getYBoardSizes();

				for (int i = 0; i < yCount; ++i)
				{
					int num = i + 1;

					if (num == yCount)
					{
						y_textHead += String.valueOf(yBoardSizes[i]);
					} else
					{
						y_textHead += String.valueOf(yBoardSizes[i]) + "~";
					}
				}

				for (int i = 0; i < yCount; ++i)
				{
					yLabelOffsets[i] = yBoardSizes[i] / 2;

					if (i == 0)
					{
						yLabelOffsets[i] += 2;
					}

					else if (i == yCount - 1)
					{
						yLabelOffsets[i] += 2;
					}
				}
			}
		}

		xBoardInfoView.setText(x_textHead);
		yBoardInfoView.setText(y_textHead);

		String devInfo = getString(R.string.connected) + ".   " + getString(R.string.hardware_version) + ": " + String.valueOf(evt.getHardwareVersion());
		devInfoView.setText(devInfo);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FrameEvent evt)
	{
		byte[] data;
		// One-element holder so buildInfoText can return the fault count along with the text.
		int[] faultCount = new int[1];

		// Counts come in data order: three X rows then three Y rows; each row is copied from the
		// sum of the counts before it.
		boardCounts[0] = evt.getXCount1();
		boardCounts[1] = evt.getXCount2();
		boardCounts[2] = evt.getXCount3();
		boardCounts[3] = evt.getYCount1();
		boardCounts[4] = evt.getYCount2();
		boardCounts[5] = evt.getYCount3();
		data = evt.getData();

		// A frame that fails the size checks is dropped before any view or buffer changes.
		if (!frameFitsBuffers(data))
		{
			return;
		}

		String info = buildInfoText(faultCount);

		pairInfoView.setText(info);

		// Only the sixth chart gets the OK flag, true when no faults were counted.
		boolean showOK = (faultCount[0] <= 0);

		System.arraycopy(data, 0, rawPairData[0], 0, boardCounts[0]);
		pairChart1.setData(rawPairData[0], boardCounts[0], 0, false);

		System.arraycopy(data,
			boardCounts[0],
			rawPairData[1], 0,
			boardCounts[1]);
		pairChart2.setData(rawPairData[1], boardCounts[1], 1, false);

		System.arraycopy(data,
			boardCounts[0] + boardCounts[1],
			rawPairData[2], 0,
			boardCounts[2]);
		pairChart3.setData(rawPairData[2], boardCounts[2], 2, false);

		System.arraycopy(data,
			boardCounts[0] + boardCounts[1] + boardCounts[2],
			rawPairData[3], 0,
			boardCounts[3]);
		pairChart4.setData(rawPairData[3], boardCounts[3], 3, false);

		// With counts 10, 10, 10, 8, 8, 8 this row starts at offset 38.
		System.arraycopy(data,
			boardCounts[0] + boardCounts[1] + boardCounts[2] + boardCounts[3],
			rawPairData[4], 0,
			boardCounts[4]);
		pairChart5.setData(rawPairData[4], boardCounts[4], 4, false);

		System.arraycopy(data,
			boardCounts[0] + boardCounts[1] + boardCounts[2] + boardCounts[3] + boardCounts[4],
			rawPairData[5], 0,
			boardCounts[5]);
		pairChart6.setData(rawPairData[5], boardCounts[5], 5, showOK);

		// Pages are recomputed from every frame only while pageSetupMode is 0, using the first
		// chart's pairs per page.
		if (CalibrationState.pageSetupMode == 0)
		{
			CalibrationState.computePages(
				boardCounts[0],
				boardCounts[1],
				boardCounts[2],
				boardCounts[3],
				boardCounts[4],
				boardCounts[5],
				SignalActivity.this.pairChart1.getPairPageCnt());

			updatePageButtons();
			setPageText(CalibrationState.getPageLabel());
		}
	}
}
