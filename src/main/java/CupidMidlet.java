/*
 * Builds the game canvas in the constructor, runs it on its own thread and shows it, so startApp
 * has nothing to do. showNameEntry swaps in a form for a short name. Saving it stores playerName,
 * asks the canvas to insert the score, resumes the game and shows the canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CupidMidlet extends MIDlet implements CommandListener {

    private Display display;

    private CupidGameCanvas gameCanvas;

    private static boolean active = false;

    private Command saveCommand = new Command("保存", Command.OK, 1);

    private TextField nameField;

    private Form nameForm;

    private Thread gameThread;

    public String playerName = "";

    public CupidMidlet(){
        super();
        display = Display.getDisplay(this);
        // The canvas is given this MIDlet, so it can reach playerName and the other public
        // methods.
        gameCanvas = new CupidGameCanvas(this);//游戏核心
        gameThread = new Thread(gameCanvas);
        display.setCurrent(gameCanvas);
        gameThread.start();//开启游戏

    }

    //显示设置姓名面板
    public void showNameEntry(){
        nameForm = new Form("姓名");
        nameForm.append("你已进入高分榜!");
        nameForm.append("\n");
        // A maximum size of 4 limits names to four characters.
        nameField = new TextField("请输入姓名：","",4,TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(saveCommand);//添加保存命令
        nameForm.setCommandListener(this);//添加监听
        display.setCurrent(nameForm);
    }

    public void commandAction(Command c, Displayable d){
        if(c==saveCommand){
            playerName = nameField.getString();
            // Empty or null input becomes four dashes, so a score row never gets a blank name.
            if(playerName == null || playerName.length() == 0)
                playerName = "----";
            // playerName is already assigned above when insertScore and resumeGame run.
            gameCanvas.insertScore();//保存分数
            gameCanvas.resumeGame();//继续游戏
            display.setCurrent(gameCanvas);//设置游戏面板
        }
    }

    public void quit(){
        destroyApp(false);//销毁
        notifyDestroyed();
    }

    protected void startApp() throws MIDletStateChangeException {

    }


    protected void pauseApp() {

    }

    //销毁
    protected void destroyApp(boolean b) {
        gameThread = null;
    }

}
