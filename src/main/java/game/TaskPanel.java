/*
 * Shows, as a dialog, the achievements from the achievement table with their completion status,
 * plus a box below with the selected entry's rules, reward and progress. The list shows five rows;
 * with more than five entries draw builds a Scrollbar, and dragging moves listY to its offset.
 * Keys and pointer change selectedIndex, and each change resets scrollOffset so the description
 * restarts from the bottom. The description scrolls up by one pixel per draw and then loops.
 * update drops the loaded data.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TaskPanel extends Dialog {
    /**
     * Zero until the first draw, which uses it as the marker for computing the description layout
     * once. Input that arrives before the first draw sees zero heights.
     */
    private int rowsHeight;
    public Scrollbar scrollBar;
    public StringBuffer infoText;
    public String statusText;
    public Achievement selectedTask;
    public int selectedIndex;
    public int listX;
    public Vector tasks; // 任务指引
    public int taskCount; //   任务总数
    public int panelWidth;//   当前panel宽度
    public Achievement currentTask;
    public int infoPanelHeight; // 任务描述栏高度
    public int scrollOffset; // 描述文字滚动
    public int infoScrollBottom; // 最底滚动标记;
    public int infoPanelY; // 任务描述栏左上角Y轴
    public int infoHeight; // 描述文字行数

    public TaskPanel() {
        initTasks();
    }

    public TaskPanel(Dialog dialog) {
        super(GameConfig.panelWidth, GameConfig.panelHeight);
        this.parentDialog = dialog;
        initTasks();
    }

    /**
     * Loads every row with id > 0; row 0 holds field names. taskCount is fixed here, and the row
     * order gives the index passed to the hero's hasAchievement and getStat.
     */
    public final void initTasks() {
        this.iconIndex = 3;// 任务指引图标
        tasks = new Vector();
        String[][] conditions = new String[1][6];
        conditions[0][0] = "id";
        conditions[0][1] = "";
        conditions[0][2] = ">";
        conditions[0][3] = "0";
        conditions[0][4] = "";
        conditions[0][5] = "";
        Vector rowStrings = UiUtil.loadIndexedTable(ConfigTables.achievementTablePath, conditions, 1);
        String[] fieldNames = (String[]) rowStrings.elementAt(0);
        String[] rowValues;
        for (int i = 1; i < rowStrings.size(); i++) {
            rowValues = (String[]) rowStrings.elementAt(i);
            Achievement task = new Achievement();
            for (int j = 0; j < rowValues.length; j++)
                task.setAttribute(fieldNames[j], rowValues[j]);
            tasks.addElement(task);
        }
        // 初始化数据
        this.listY = GameConfig.listTopY;
        // Rows start 23 px right of panelX and are 46 px narrower than the panel, leaving a 23 px
        // margin on each side.
        this.panelWidth = GameConfig.panelWidth - 46;
        this.taskCount = tasks.size();
        this.listX = GameConfig.panelX + 23;
    }

    public final void draw(Graphics g) {
        super.draw(g);
        // Example: textHeight 20, listTopY 60, panelY 20, panelHeight 280 gives rowsHeight 100,
        // infoPanelY 164, infoPanelHeight (300-164-8)-24 = 104 and infoScrollBottom 264.
        if (rowsHeight == 0) {
            // 只执行一次
            rowsHeight = this.textHeight * 5;
            infoPanelY = GameConfig.listTopY + rowsHeight + 4;// 描述栏顶部坐标
            infoPanelHeight = (GameConfig.panelY + GameConfig.panelHeight - infoPanelY - 8) - 24;// 24未知偏移量
            infoScrollBottom = (infoPanelY + infoPanelHeight) - 4;// 最底下滚动标记
            scrollOffset = infoScrollBottom;
        }

        // 绘制成就列表（最多显示5行）
        g.setClip(GameConfig.panelX, GameConfig.listTopY, GameConfig.panelWidth, 5 * this.textHeight);
        // listY is the list's top Y and moves with the scrollbar, so row i sits at listY
        // + i * textHeight.
        for (int i = 0; i < this.taskCount; i++) {
            this.currentTask = (Achievement) this.tasks.elementAt(i);
            // selectedTask is set only inside this loop, and the description below reads it, so
            // the list must be drawn first.
            if (i == this.selectedIndex) {
                // 将当前选中任务数据转储
                this.selectedTask = this.currentTask;
                UiUtil.drawPlainBox(g, this.listX, this.listY + (i * this.textHeight), GameConfig.lineWidth, this.textHeight);
            }
            g.setColor(0);
            g.drawString(this.currentTask.name, this.listX, this.listY + (i * this.textHeight), Graphics.LEFT | Graphics.TOP);
            // 成就状态
            if (BattleScreen.hero.hasAchievement(i)) {
                this.statusText = "完成";
            } else {
                this.statusText = "未完成";
            }
            // The status text is right-aligned 7 px left of the scrollbar x.
            g.drawString(this.statusText, (GameConfig.scrollbarX - this.font.stringWidth(this.statusText)) - 7, this.listY + (i * this.textHeight), Graphics.LEFT | Graphics.TOP);
        }

        // Built once: content height taskCount rows, a window of five rows, a step of one row,
        // starting at listTopY, with the panel passed as its owner.
        if (this.taskCount > 5) {
            if (this.scrollBar == null) {
                this.scrollBar = new Scrollbar(GameConfig.scrollbarX, GameConfig.listTopY, this.taskCount * this.textHeight, 5 * this.textHeight,
                        this.textHeight, GameConfig.listTopY, this);
            }
            this.scrollBar.draw(g);
        }

        // 绘制描述
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // 创建文本框
        g.setColor(16777215);
        UiUtil.drawPlainBox(g, this.listX, infoPanelY, GameConfig.lineWidth, infoPanelHeight);

        // Text x comes from the screen centre and panelWidth rather than listX.
        int panelX = (GameConfig.screenWidth / 2) - (this.panelWidth / 2);

        int textX = panelX + 7;
        int textY = infoPanelY + 4;
        int wrapWidth = GameConfig.lineWidth - 14;
        // 设置裁剪区域，准备绘制文本。
        g.setClip(textX, textY, wrapWidth, infoPanelHeight - 8);
        g.setColor(0);
        // 构建描述文本内容。
        this.infoText = new StringBuffer(new StringBuffer().append("ds:规则:").append(this.selectedTask.description).append("|").toString());
        this.infoText.append(new StringBuffer().append("ds:br奖励:").append(this.selectedTask.award).append("|").toString());

        int progressVal = 0;
        // A finished entry shows its target as progress. Example: target 10 and stat 3 gives
        // "3/10"; once done it gives "10/10".
        if (BattleScreen.hero.hasAchievement(this.selectedIndex)) {
            progressVal = this.selectedTask.progress;
        } else {
            progressVal = BattleScreen.hero.getStat(this.selectedIndex);
        }

        this.infoText.append(new StringBuffer().append("ds:br进展:").append(progressVal).append("/").append(this.selectedTask.progress).append("|").toString());
        // 计算所需的行数。
        this.infoHeight = RichText.measureWrappedLines(g, this.infoText.toString(), this.panelWidth);
        // 如果超出滚动底部条件，渐进滚动文本；否则重置滚动偏移。
        if (this.scrollOffset > infoPanelY - (this.infoHeight * this.textHeight)) {
            // The text moves up 1 px per draw until its top passes above infoPanelY, then jumps
            // back to infoScrollBottom. Example: 5 lines of 20 px from 264 loop while the offset
            // stays above 64, which is 200 draws.
            this.scrollOffset--;
        } else {
            this.scrollOffset = this.infoScrollBottom;
        }
        RichText.drawWrappedText(g, this.infoText.toString(), textX, this.scrollOffset, wrapWidth);
        // 重置最终裁剪区域
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * action 1 is Canvas.UP. 98 is 0x62, the soft-key action from mapKeyCode.
     */
    public final void onKeyPressed(int keyCode, int action) {
        switch (action) {
            case 1:
                if (this.selectedIndex > 0) {
                    // When the selected row sits at the top of the visible window, the scrollbar
                    // is moved before the index changes, so the list shifts by one row.
                    if (scrollBar != null && this.listY + (this.selectedIndex * this.textHeight) == GameConfig.listTopY) {
                        this.scrollBar.scrollDown();
                    }
                    this.selectedIndex--;
                    scrollOffset = infoScrollBottom;
                }
                break;
            case Canvas.DOWN:
                if (this.selectedIndex < this.taskCount - 1) {
                    // Shifts the window when the selected row is the last visible one, listTopY +
                    // rowsHeight - textHeight, and only from index 4 on.
                    if (this.scrollBar != null && this.selectedIndex >= 4 && this.listY + (this.selectedIndex * this.textHeight) == (GameConfig.listTopY + rowsHeight) - textHeight) {
                        this.scrollBar.scrollUp();
                    }
                    this.selectedIndex++;
                    scrollOffset = infoScrollBottom;
                }
                break;
            case 98:
                this.hide();
                break;
            default:
                break;
        }
    }

    /**
     * A result of 2 after the base handling closes the panel before the row checks.
     */
    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        if (this.result == 2) {
            hide();
            return;
        }
        // The visible-area test comes first, so rows scrolled out of view cannot be picked; within
        // it, every row is tested at its scrolled position.
        if (UiUtil.pointInRect(x, y, GameConfig.panelX + 23, GameConfig.listTopY, this.panelWidth, rowsHeight)) {
            // 如果在菜单范围内
            for (int i = 0; i < taskCount; i++) {
                if (UiUtil.pointInRect(x, y, GameConfig.panelX + 23, this.listY + (i * this.textHeight), this.panelWidth, this.textHeight)) {
                    this.selectedIndex = i;
                    scrollOffset = infoScrollBottom;
                    return;
                }
            }
        }

        if (this.scrollBar != null) {
            int hit;
            // Scrollbar arrows reuse the key handler with code -1, so the window shifts and the
            // description resets the same way as with keys.
            if ((hit = this.scrollBar.hitTest(x, y)) == 1) {
                this.onKeyPressed(-1, 1);// 上
            } else if (hit == 2) {
                this.onKeyPressed(-1, Canvas.DOWN);// 下
            }
        }
    }

    /**
     * Drags take effect only when the scrollbar has pages. The rows returned by drag shift the
     * selection, which is then clamped to 0 to taskCount-1.
     */
    public final void onPointerDragged(int x, int y) {
        if (this.scrollBar != null) {
            if (this.scrollBar.pageCount > 0) {
                int rows = this.scrollBar.drag(x, y);
                this.listY = this.scrollBar.offset;
                this.selectedIndex += rows;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex > this.taskCount - 1) {
                    this.selectedIndex = this.taskCount - 1;
                }
                scrollOffset = infoScrollBottom;
            }
        }
    }

    /**
     * Called by ScreenStack when the panel is removed or the stack is cleared; drawing afterwards
     * would need the data loaded again.
     */
    public final void update() {
        super.update();
        this.tasks = null;
        this.scrollBar = null;
        this.currentTask = null;
        this.selectedTask = null;
        this.statusText = null;
        this.infoText = null;
    }
}
