/*
 * Builds and runs the main window of a tool that scans a target URL and downloads images from it.
 * The window has tabs for main settings, filters, limits, connection and an about page, a row of
 * run buttons and a read-only status area. Each input writes its value into currentSettings
 * through a listener and then calls changedSettings, which compares against originalSettings,
 * colours invalid fields, enables buttons and refreshes the title. displaySettings goes the other
 * way: it pushes a Settings object into the widgets, whose listeners copy the values back. Save
 * As, Load and Reset replace the two Settings objects, and Save replaces only originalSettings.
 * Test and Start launch a ScanAndDownloadTask whose state events lock and unlock the form.
 */
package imagedownloader.components;

import imagedownloader.Defaults;
import imagedownloader.Messages;
import imagedownloader.Settings;
import imagedownloader.tasks.ScanAndDownloadTask;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang.StringUtils;

/**
 * Every widget is kept in a field so that changedSettings, displaySettings and the task-state
 * handler can still reach it after the tab builders have returned.
 */
public class MainFrame extends JFrame  {

    private ClassLoader classLoader;
    /**
     * currentSettings is the working copy edited through the widgets. Every listener writes into
     * it without a null check, so it must be assigned before any widget listener can fire.
     */
    private Settings currentSettings;
    /**
     * originalSettings is the baseline that currentSettings is compared against with equals to set
     * the changed flag. Reset, load and save replace it.
     */
    private Settings originalSettings;

    private JTabbedPane tabbedPane;

    /**
     * Each EnumMap pairs an enum constant with its localized caption. The combo boxes hold the
     * constants, and their renderers show the captions. EnumMap iterates in enum declaration
     * order, so that order, not the order of the put calls, fixes the order of the combo items.
     */
    private EnumMap<Settings.SameDownloadURLAction, String> sameDownloadUrlActionMap = new EnumMap<Settings.SameDownloadURLAction, String>(Settings.SameDownloadURLAction.class);
    private EnumMap<Settings.HostFilter, String> hostFilterMap;
    private EnumMap<Settings.FilterAction, String> filterMap;
    private EnumMap<Proxy.Type, String> connectionTypeMap;

    private JTextField targetUrlTextField;
    private ObservingTextField downloadDirectoryTextField;
    private JButton chooseDownloadDirectoryButton;
    private JComboBox sameDownloadUrlActionComboBox;
    private JTextField settingsNameTextField;
    private JLabel settingsFilePathLabel;
    private JButton saveButton;
    private JButton saveAsButton;
    private JButton loadButton;
    private JButton resetButton;

    private JComboBox scanHostFilterComboBox;
    private JTextField pageUrlFilterTextField;
    private JComboBox pageUrlFilterComboBox;
    private JComboBox downloadHostFilterComboBox;
    private JTextField imageUrlFilterTextField;
    private JComboBox imageUrlFilterComboBox;
    /**
     * Holds one check box per distinct upper-case image format name, in sorted order.
     * changedSettings colours these boxes and displayImageFormats ticks them.
     */
    private List<JCheckBox> imageFormatCheckBoxes;

    private JCheckBox authenticationEnabledCheckBox;
    private JTextField usernameTextField;
    private JPasswordField passwordPasswordField;

    private JSlider maxDownloadsSlider;
    private JLabel maxDownloadsLabel;
    private JSlider timeoutSlider;
    private JLabel timeoutLabel;

    private JComboBox proxyTypeComboBox;
    private JTextField proxyHostTextField;
    private JTextField proxyPortTextField;

    private JButton downloadsButton;
    private JButton testButton;
    private JButton startButton;
    private JButton cancelButton;
    private JTextArea processStatusTextArea;
    private JScrollPane processStatusScrollPane;

    private JFileChooser downloadDirectoryFileChooser;
    private JFileChooser settingsFileChooser;

    /**
     * The task of the current run. It is null before the first Test or Start and again after a
     * task's DONE event. The Cancel button acts on whatever this field holds.
     */
    private ScanAndDownloadTask scanAndDownloadTask;

    /**
     * Layout sizes are in pixels. Each single-line control is 22 high and field captions are 160
     * wide. Most text inputs prefer 160 wide and stretch to at most 320, twice
     * INPUT_COMPONENT_WIDTH.
     */
    private static final int COMPONENT_HEIGHT = 22;
    private static final int LABEL_WIDTH = 160;
    private static final int INPUT_COMPONENT_WIDTH = 160;
    private static final int TEXT_AREA_HEIGHT = 220;
    private static final int BUTTON_WIDTH = 96;
    private static final int WIDE_BUTTON_WIDTH = 128;

    private static final int GAP = 2;
    /**
     * Background for a control whose value fails validation. BACKGROUND_OK restores the system
     * text colour.
     */
    private static final Color BACKGROUND_NG = new Color(255, 175, 0);
    private static final Color BACKGROUND_OK = SystemColor.text;

    /**
     * Controls locked while a task runs. The list is collected at STARTED and re-enabled at DONE,
     * and it is null outside a run.
     */
    private List<JComponent> disableComponents;

    /**
     * The caption maps are filled first because the tab builders read them. Then the tabs, the run
     * buttons and the status area are built from top to bottom. The defaults are loaded last, once
     * every field that displaySettings writes exists and can fire its listener safely.
     */
    public MainFrame() {
        super();

        //コントローラ
        sameDownloadUrlActionMap.put(Settings.SameDownloadURLAction.OVERWRITE, Messages.get("Overwrite"));
        sameDownloadUrlActionMap.put(Settings.SameDownloadURLAction.SKIP, Messages.get("Skip"));

        hostFilterMap = new EnumMap<Settings.HostFilter, String>(Settings.HostFilter.class);
        hostFilterMap.put(Settings.HostFilter.SAME_ADDRESS, Messages.get("SameAddress"));
        hostFilterMap.put(Settings.HostFilter.SAME_NAME, Messages.get("SameName"));
        hostFilterMap.put(Settings.HostFilter.ANY, Messages.get("Any"));

        filterMap = new EnumMap<Settings.FilterAction, String>(Settings.FilterAction.class);
        filterMap.put(Settings.FilterAction.IS, Messages.get("Is"));
        filterMap.put(Settings.FilterAction.IS_NOT, Messages.get("IsNot"));
        filterMap.put(Settings.FilterAction.STARTS_WITH, Messages.get("StartsWith"));
        filterMap.put(Settings.FilterAction.DOES_NOT_START_WITH, Messages.get("DoesNotStartWith"));
        filterMap.put(Settings.FilterAction.CONTAINS, Messages.get("Contains"));
        filterMap.put(Settings.FilterAction.DOES_NOT_CONTAIN, Messages.get("DoesNotContain"));
        filterMap.put(Settings.FilterAction.ENDS_WITH, Messages.get("EndsWith"));
        filterMap.put(Settings.FilterAction.DOES_NOT_END_WITH, Messages.get("DoesNotEndWith"));

        connectionTypeMap = new EnumMap<Proxy.Type, String>(Proxy.Type.class);
        connectionTypeMap.put(Proxy.Type.DIRECT, Messages.get("DirectConnection"));
        connectionTypeMap.put(Proxy.Type.HTTP, Messages.get("HttpProxy"));
        connectionTypeMap.put(Proxy.Type.SOCKS, Messages.get("SocksProxy"));

        // EXIT_ON_CLOSE ends the whole JVM when the window closes, which also stops a running
        // task's background thread.
        super.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //アイコン画像をロード
        classLoader = MainFrame.class.getClassLoader();
        // The icon is looked up as the classpath resource icon.png through the class loader, which
        // is why the loader is kept in a field until construction ends.
        Image titleImage = Toolkit.getDefaultToolkit().getImage(classLoader.getResource("icon.png"));
        super.setIconImage(titleImage);

        Container contentPane = super.getContentPane();

        //contentPaneのBoxを作成
        Box baseBox = Box.createVerticalBox();
        // An empty border of GAP pixels on all four sides keeps the tabs, buttons and status area
        // off the window edge.
        baseBox.setBorder(new EmptyBorder(GAP, GAP, GAP, GAP));

        //初期化
        tabbedPane = new JTabbedPane();

        //各タブ内容作成
        JComponent[] tabBoxes = new JComponent[] { createMainBox(), createFiltersBox(), createLimitsBox(), createConnectionBox(), createAboutThisBox() };
        // The tab pane's maximum size is the largest width and the largest height over all tabs,
        // taken separately, so BoxLayout never stretches the pane beyond what its biggest tab can
        // use. By the sizes set in this class, Main and Connections each report a height of 194,
        // Limits 90 and the about tab 132, and every tab reports a width of Integer.MAX_VALUE.
        int tabbedPaneMaximumHeight = 0;
        int tabbedPaneMaximumWidth = 0;
        for (JComponent tabBox : tabBoxes) {
            Dimension tabBoxMaximumSize = tabBox.getMaximumSize();
            if (tabbedPaneMaximumHeight < tabBoxMaximumSize.height) {
                tabbedPaneMaximumHeight = tabBoxMaximumSize.height;
            }
            if (tabbedPaneMaximumWidth < tabBoxMaximumSize.width) {
                tabbedPaneMaximumWidth = tabBoxMaximumSize.width;
            }
            // addTab takes the tab title from the panel's name, which createTabBox set to the
            // localized tab caption.
            tabbedPane.addTab(tabBox.getName(), tabBox);
        }
        //タブペインの最大サイズを各タブの最大サイズに合わせる
        tabbedPane.setMaximumSize(new Dimension(tabbedPaneMaximumWidth, tabbedPaneMaximumHeight));

        //TabbedPaneをBoxへ追加する
        addComponentToBox(baseBox, tabbedPane);

        //TabbedPaneと実行コントローラとの隙間を追加する
        addComponentToBox(baseBox, (JComponent) Box.createVerticalStrut(GAP));

        //実行コントローラを追加する
        Box executeBox = createExecuteBox();
        addComponentToBox(baseBox, executeBox);

        //実行コントローラと処理状況表示領域との間に隙間を追加する
        addComponentToBox(baseBox, (JComponent) Box.createVerticalStrut(GAP));

        Box processStatusBox = createProcessStatusBox();
        addComponentToBox(baseBox, processStatusBox);

        // The content pane's default BorderLayout puts the single vertical box in its centre, so
        // the box fills the whole client area.
        contentPane.add(baseBox);

        //初期化
        loadDefaultSettings();

        // The loader was needed only for the icon, so the field is cleared once the constructor no
        // longer uses it.
        classLoader = null;
    }

    //スペーサー
    private JComponent createHorizontalSeparator() {

        // The separator is two pixels high at every size and unbounded in width. createTabBox
        // recognises it as a JSeparator and adds it without a caption or row wrapper.
        JSeparator s = new JSeparator();
        int height = GAP;
        s.setMinimumSize(new Dimension(0, height));
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        s.setPreferredSize(new Dimension(0, height));
        return s;

    }

    //見出し(ラベル付き)
    private JLabel createHeader(String name) {

        // A header is marked by its zero width, because createTabBox treats a JLabel whose getSize
        // width is 0 as a header. The label itself shows nothing. Its name, the title wrapped in
        // underlining HTML, becomes the text of the caption label that addComponentToBoxWithLabel
        // builds for the header row.
        JLabel headerLabel = new JLabel();
        headerLabel.setName(String.format("<html><body><u>%s</u></body></html>", name));
        headerLabel.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        headerLabel.setMaximumSize(new Dimension(0, COMPONENT_HEIGHT));
        headerLabel.setPreferredSize(new Dimension(0, COMPONENT_HEIGHT));
        headerLabel.setSize(new Dimension(0, COMPONENT_HEIGHT));
        return headerLabel;

    }

    //強調ラベル
    private JLabel createEmphasizedLabel() {

        // setOpaque(true) is required for the controlHighlight background to be painted at all.
        // The horizontal padding keeps the text off the shaded edges. This label is used both for
        // field captions and for read-only values such as the settings path and slider readouts.
        JLabel label = new JLabel();
        label.setBorder(new EmptyBorder(0, GAP, 0, GAP));
        label.setOpaque(true);
        label.setBackground(SystemColor.controlHighlight);
        return label;

    }

    //タブ内容を作成する
    private JComponent createTabBox(String name, JComponent[] components) {
        // The two-argument form always puts a caption column in front of each ordinary component.
        return createTabBox(name, components, true);
    }

    //タブ内容を作成する
    private JComponent createTabBox(String name, JComponent[] components, boolean withLabel) {

        // Each component goes onto one vertical box, with a GAP strut between neighbours but none
        // after the last.
        Box box = Box.createVerticalBox();

        int width = 0;
        int height = 0;
        for (int i = 0, length = components.length; i < length; ++i) {
            JComponent component = components[i];

            boolean separator = (component instanceof JSeparator);
            // Only a zero-width JLabel counts as a header. Emphasized labels such as the settings
            // file path are sized 160 wide, so they are laid out as ordinary fields with a
            // caption.
            boolean header = (component instanceof JLabel) && (component.getSize().getWidth() == 0);

            //コンポーネントを追加する
            if (separator) {

                addComponentToBox(box, component);

            } else if (header) {

                addHeaderToBox(box, component);

            } else {

                // With withLabel false a component is added bare, with no caption column, as the
                // about tab does.
                if (withLabel) {
                    addFieldToBox(box, component);
                } else {
                    addComponentToBox(box, component);
                }

            }

            //コンポーネント群の最大幅、最大高さを計算する
            Dimension maximumSize = component.getMaximumSize();
            // The width is the widest component maximum. The height is the sum of the component
            // maxima plus one GAP per strut. Both are measured on the components themselves, not
            // on the caption rows that wrap them. For Limits this gives Integer.MAX_VALUE wide and
            // 44 + 2 + 44 = 90 high; for Main, eight rows of 22, one separator of 2 and eight gaps
            // of 2 give 194.
            if (width < maximumSize.width) {
                width = maximumSize.width;
            }
            height += maximumSize.height;

            //隙間を開ける
            if (i < length - 1) {
                box.add(Box.createVerticalStrut(GAP));
                height += GAP;
            }
        }

        //コンポーネント群を追加する
        JPanel panel = new JPanel();
        // The panel carries the tab title as its name and the computed maximum size, which the
        // constructor then combines across all tabs. Its empty border pads the content by GAP
        // inside those bounds.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setName(name);
        panel.setMaximumSize(new Dimension(width, height));
        panel.setBorder(new EmptyBorder(GAP, GAP, GAP, GAP));

        panel.add(box);
        return panel;

    }

    //見出しを追加する
    private void addHeaderToBox(Box box, JComponent component) {

        // Header rows use a plain, unshaded label for the caption, unlike field rows.
        Box header = Box.createHorizontalBox();
        addComponentToBoxWithLabel(header, component, false);
        addComponentToBox(box, header);

    }

    //フィールドを追加する
    private void addFieldToBox(Box box, JComponent component) {

        // Field rows get the shaded caption from createEmphasizedLabel, and the whole row is added
        // to the tab's vertical box.
        Box field = Box.createHorizontalBox();

        addComponentToBoxWithLabel(field, component, true);
        addComponentToBox(box, field);

    }

    //コンポーネント左側にラベルを追加し、コンポーネントを追加する
    private void addComponentToBoxWithLabel(Box box, JComponent component, boolean emphasize) {

        JLabel label = null;
        if (emphasize) {
            label = createEmphasizedLabel();
        } else {
            label = new JLabel();
        }

        // The caption text is the component's name, so a component placed with a caption but never
        // given a name gets a blank caption. Rows built as boxes, such as the download directory
        // row, name the box instead of the inner field.
        label.setText(component.getName());
        label.setHorizontalAlignment(JLabel.LEFT);
        // The caption is fixed at 160 wide and copies the component's minimum, maximum, preferred
        // and current heights, so caption and component line up in one row. The slider rows, which
        // are at most 44 high, therefore get a caption that is at most 44 high.
        label.setMinimumSize(new Dimension(LABEL_WIDTH, component.getMinimumSize().height));
        label.setMaximumSize(new Dimension(LABEL_WIDTH, component.getMaximumSize().height));
        label.setPreferredSize(new Dimension(LABEL_WIDTH, component.getPreferredSize().height));
        label.setSize(new Dimension(LABEL_WIDTH, component.getSize().height));

        addComponentToBox(box, label);
        // A rigid area GAP wide and 22 high separates the caption from its component.
        addComponentToBox(box, (JComponent) Box.createRigidArea(new Dimension(GAP, COMPONENT_HEIGHT)));
        addComponentToBox(box, component);

    }

    //コンポーネントをBoxに追加する
    private void addComponentToBox(Box box, JComponent component, float alignmentX, float alignmentY) {
        // BoxLayout lines children up by their alignment values, so giving each child the same
        // left and top alignment keeps components of unequal width flush left instead of centred.
        component.setAlignmentX(alignmentX);
        component.setAlignmentY(alignmentY);
        box.add(component);
    }

    //コンポーネントをBoxに追加する
    private void addComponentToBox(Box box, JComponent component) {
        // Each helper in this class routes through here, so each child gets LEFT_ALIGNMENT and
        // TOP_ALIGNMENT before it is added.
        addComponentToBox(box, component, Component.LEFT_ALIGNMENT, Component.TOP_ALIGNMENT);
        box.add(component);
    }

    //タブ1: メインタブ
    private JComponent createMainBox() {

        //テキストフィールド(対象URL)を作成する
        targetUrlTextField = new JTextField();
        // The name doubles as the caption shown in front of the field.
        targetUrlTextField.setName(Messages.get("TargetURL"));
        Document targetUrlDocument = targetUrlTextField.getDocument();
        // Each edit copies the whole text into currentSettings and re-runs validation. This
        // includes the remove-then-insert pair that setText produces, so a replaced value is also
        // seen briefly as empty. Attribute-only changedUpdate events are ignored. The other text
        // fields use the same pattern.
        targetUrlDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setTargetUrl(targetUrlTextField.getText());
                changedSettings();
            }
        });
        // The field may shrink to 0 wide and grow to 320 wide, while its height stays pinned at
        // 22.
        targetUrlTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        targetUrlTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, COMPONENT_HEIGHT));
        targetUrlTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        targetUrlTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));

        //ディレクトリ選択ダイアログ(ファイルチューザー)を作成する
        downloadDirectoryFileChooser = new JFileChooser();
        // The chooser offers directories only, matching the download directory field it fills.
        downloadDirectoryFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        //テキストフィールド(ダウンロードディレクトリ)を作成する
        Box downloadDirectoryBox = Box.createHorizontalBox();
        // The box's name supplies the caption for the whole row of text field and Choose button,
        // and the text field itself stays unnamed.
        downloadDirectoryBox.setName(Messages.get("DownloadDirectory"));
        downloadDirectoryBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, COMPONENT_HEIGHT));

        downloadDirectoryTextField = new ObservingTextField();
        Document downloadDirectoryDocument = downloadDirectoryTextField.getDocument();
        downloadDirectoryDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setDownloadDirectory(downloadDirectoryTextField.getText());
                changedSettings();
            }
        });
        downloadDirectoryTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        downloadDirectoryTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, COMPONENT_HEIGHT));
        downloadDirectoryTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        downloadDirectoryTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        addComponentToBox(downloadDirectoryBox, downloadDirectoryTextField);

        //ボタンまでの隙間
        downloadDirectoryBox.add(Box.createHorizontalStrut(GAP));

        //ダウンロードディレクトリ変更ボタンを作成する
        chooseDownloadDirectoryButton = new JButton(Messages.get("Choose"));
        chooseDownloadDirectoryButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        chooseDownloadDirectoryButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        chooseDownloadDirectoryButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        chooseDownloadDirectoryButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        // chooseDownloadDirectory writes the chosen path into the text field, and the document
        // listener above then carries it into currentSettings.
        chooseDownloadDirectoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseDownloadDirectory();
            }
        });
        addComponentToBox(downloadDirectoryBox, chooseDownloadDirectoryButton);

        //コンボボックス(同名ファイルダウンロード時)を作成する
        sameDownloadUrlActionComboBox = new JComboBox(sameDownloadUrlActionMap.keySet().toArray());
        // The combo items are enum constants. The renderer swaps each constant for its caption
        // from sameDownloadUrlActionMap before the default rendering, so getSelectedItem still
        // returns the constant that the listener casts.
        ListCellRenderer overwriteActionRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String label = sameDownloadUrlActionMap.get(value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        };
        sameDownloadUrlActionComboBox.setRenderer(overwriteActionRenderer);
        sameDownloadUrlActionComboBox.setName(Messages.get("SameDownloadURLAction"));
        sameDownloadUrlActionComboBox.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        sameDownloadUrlActionComboBox.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        sameDownloadUrlActionComboBox.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        sameDownloadUrlActionComboBox.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        // A combo box sends an ItemEvent for the deselected item and another for the selected one,
        // so changed runs twice per selection. Both runs read the same selected item and store the
        // same value.
        sameDownloadUrlActionComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                changed();
            }

            private void changed() {
                Settings.SameDownloadURLAction selectedItem = (Settings.SameDownloadURLAction) sameDownloadUrlActionComboBox.getSelectedItem();
                currentSettings.setSameDownloadURLAction(selectedItem);
                changedSettings();
            }
        });

        //設定保存先ファイル選択ダイアログ(ファイルチューザー)を作成する
        settingsFileChooser = new JFileChooser();
        // With the accept-all filter turned off, the dialog lists only folders and files whose
        // name ends in .settings. The endsWith check is case sensitive, so a file named X.SETTINGS
        // is not listed.
        settingsFileChooser.setAcceptAllFileFilterUsed(false);
        settingsFileChooser.setFileFilter(new FileFilter() {

            public boolean accept(File f) {
                if (f.isDirectory() || f.getName().endsWith(".settings")) {
                    return true;
                } else {
                    return false;
                }
            }

            public String getDescription() {
                return "Settings File";
            }

        });

        //設定名称テキストフィールドを作成する
        settingsNameTextField = new JTextField();
        settingsNameTextField.setName(Messages.get("SettingsName"));
        Document settingsNameDocument = settingsNameTextField.getDocument();
        // Besides storing the name, each edit reaches updateTitle through changedSettings, so the
        // window title follows the typed name as it changes.
        settingsNameDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setName(settingsNameTextField.getText());
                changedSettings();
            }
        });
        settingsNameTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        settingsNameTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        settingsNameTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        settingsNameTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));

        //設定ファイル保存先パスを表示するラベルを作成する
        settingsFilePathLabel = createEmphasizedLabel();
        settingsFilePathLabel.setName(Messages.get("SettingsFile"));
        settingsFilePathLabel.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        settingsFilePathLabel.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, COMPONENT_HEIGHT));
        settingsFilePathLabel.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        settingsFilePathLabel.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));

        //保存／読込ボタンボックスを作成する
        Box saveLoadBox = Box.createHorizontalBox();
        saveLoadBox.setName(Messages.get("Save/Load"));
        saveLoadBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, COMPONENT_HEIGHT));

        //保存ボタンを作成する
        saveButton = new JButton(Messages.get("Save"));
        saveButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });
        addComponentToBox(saveLoadBox, saveButton);

        //保存ボタンと別名で保存ボタンの間に隙間を開ける
        saveLoadBox.add(Box.createHorizontalStrut(GAP));

        //別名で保存ボタンを作成する
        saveAsButton = new JButton(Messages.get("SaveAs"));
        saveAsButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveAsButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveAsButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveAsButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        saveAsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveSettingsAs();
            }
        });
        addComponentToBox(saveLoadBox, saveAsButton);

        //別名で保存ボタンと読込ボタンの間に隙間を開ける
        saveLoadBox.add(Box.createHorizontalStrut(GAP));

        //読込ボタンを作成する
        loadButton = new JButton(Messages.get("Load"));
        loadButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        loadButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        loadButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        loadButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadSettings();
            }
        });
        addComponentToBox(saveLoadBox, loadButton);

        //読込ボタンとリセットボタンの間に隙間を開ける
        saveLoadBox.add(Box.createHorizontalStrut(GAP));

        //リセットボタンを作成する
        resetButton = new JButton(Messages.get("Reset"));
        resetButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        resetButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        resetButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        resetButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reset discards unsaved edits without asking, replacing both Settings objects
                // with the defaults and clearing the file path.
                loadDefaultSettings();
            }
        });
        addComponentToBox(saveLoadBox, resetButton);

        //コンポーネントを並べる
        return createTabBox(Messages.get("Main"), new JComponent[] {
                                                                   //ファイル
                                                                   createHeader(Messages.get("File")), settingsNameTextField, settingsFilePathLabel, saveLoadBox,

                                                                   //スペーサー
                                                                   createHorizontalSeparator(),

                                                                   //基本設定
                                                                   createHeader(Messages.get("Basic")), targetUrlTextField, downloadDirectoryBox, sameDownloadUrlActionComboBox });

    }

    //タブ3: 負荷タブ
    private JComponent createLimitsBox() {

        // Row for the maximum download count. Both slider rows are two component heights (44) tall
        // so the ticks and their labels fit under the track.
        Box maxDownloadsBox = Box.createHorizontalBox();
        maxDownloadsBox.setName(Messages.get("MaxDownloads"));
        int height = COMPONENT_HEIGHT * 2;
        maxDownloadsBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

        //最大接続数スライダー
        maxDownloadsSlider = new JSlider(1, 10);
        // With a range of 1 to 10, a major tick on every value and snapping, each count from 1
        // through 10 has its own labelled tick.
        maxDownloadsSlider.setMajorTickSpacing(1);
        maxDownloadsSlider.setPaintTicks(true);
        maxDownloadsSlider.setPaintLabels(true);
        maxDownloadsSlider.setSnapToTicks(true);
        // The slider drives both the number label beside it and the stored maximum. Position 4,
        // for example, shows "4" and stores 4.
        maxDownloadsSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                changed();
            }

            private void changed() {
                int value = maxDownloadsSlider.getValue();
                maxDownloadsLabel.setText(String.valueOf(value));
                currentSettings.setMaxDownloads(value);
                changedSettings();
            }
        });
        maxDownloadsSlider.setMinimumSize(new Dimension(0, 0));
        maxDownloadsSlider.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, height));
        maxDownloadsSlider.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, height));
        maxDownloadsSlider.setSize(new Dimension(INPUT_COMPONENT_WIDTH, height));
        addComponentToBox(maxDownloadsBox, maxDownloadsSlider);

        //最大接続数スライダーとラベルの間に隙間を開ける
        maxDownloadsBox.add(Box.createHorizontalStrut(GAP));

        //最大接続数表示ラベル
        maxDownloadsLabel = createEmphasizedLabel();
        // The readout is right-aligned in a fixed 40-pixel cell, so values of one to three digits
        // line up on the right.
        maxDownloadsLabel.setHorizontalAlignment(JLabel.RIGHT);
        maxDownloadsLabel.setMinimumSize(new Dimension(0, 0));
        maxDownloadsLabel.setMaximumSize(new Dimension(40, COMPONENT_HEIGHT));
        maxDownloadsLabel.setPreferredSize(new Dimension(40, COMPONENT_HEIGHT));
        maxDownloadsLabel.setSize(new Dimension(40, COMPONENT_HEIGHT));
        addComponentToBox(maxDownloadsBox, maxDownloadsLabel);

        //接続タイムアウトボックスを作成する
        Box timeoutBox = Box.createHorizontalBox();
        timeoutBox.setName(Messages.get("TimeoutPerConnection"));
        height = COMPONENT_HEIGHT * 2;
        timeoutBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

        //タイムアウトスライダーを作成する
        timeoutSlider = new JSlider(0, 600);
        // Labels are placed only at 1, 60, 180, 300 and 600, while ticks fall every 30 from 0. The
        // label at 1 marks the smallest timeout the change listener ever stores.
        Hashtable<Integer, JLabel> timeoutLabelTable = new Hashtable<Integer, JLabel>();
        for (Integer timeoutValue : new Integer[] { 1, 60, 180, 300, 600 }) {
            timeoutLabelTable.put(timeoutValue, new JLabel(timeoutValue.toString()));
        }
        timeoutSlider.setLabelTable(timeoutLabelTable);
        timeoutSlider.setMajorTickSpacing(30);
        timeoutSlider.setPaintTicks(true);
        timeoutSlider.setPaintLabels(true);
        // Snapping moves dragged positions onto multiples of 30, so 0, 30, 60 and so on up to 600
        // are the positions the mouse can leave.
        timeoutSlider.setSnapToTicks(true);
        timeoutSlider.setMinimumSize(new Dimension(0, 0));
        timeoutSlider.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, height));
        timeoutSlider.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, height));
        timeoutSlider.setSize(new Dimension(INPUT_COMPONENT_WIDTH, height));
        timeoutSlider.addKeyListener(new KeyAdapter() {
            // Arrow keys jump to the neighbouring multiple of the tick spacing. With spacing 30,
            // Right moves 75 to 90 and Left moves it to 60; from 90 they go to 120 and 60. The
            // slider model clamps values past the ends, so Left at 0 stays at 0. Other keys set
            // the unchanged value, and the spacing must not be 0 or the modulo throws. Left and
            // Right are consumed, so the slider's own key binding does not move it again.
            public void keyPressed(KeyEvent e) {
                //キーコード
                int keyCode = e.getKeyCode();

                //間隔
                int tickSpacing = timeoutSlider.getMajorTickSpacing();

                //現在の位置
                int originalValue = timeoutSlider.getValue();

                //間隔とのずれ
                int mod = originalValue % tickSpacing;

                //調整値
                int valueToAdjust = 0;

                //左が押されたとき
                if (keyCode == KeyEvent.VK_LEFT) {
                    valueToAdjust = mod - tickSpacing;
                    e.consume();
                }
                //右が押されたとき
                else if (keyCode == KeyEvent.VK_RIGHT) {
                    valueToAdjust = tickSpacing - mod;
                    e.consume();
                }

                //調整後値
                int adjustedValue = originalValue + valueToAdjust;

                //値を変更する
                timeoutSlider.setValue(adjustedValue);
            }
        });
        timeoutSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                changed();
            }

            private void changed() {
                int timeout = timeoutSlider.getValue();
                // Position 0 is stored as 1 second, so a timeout of 0 never reaches the settings.
                // The label shows seconds while the settings hold milliseconds: position 180
                // displays 180 and stores 180000, and position 0 displays 1 and stores 1000.
                if (timeout == 0) {
                    timeout = 1;
                }
                timeoutLabel.setText(String.valueOf(timeout));
                currentSettings.setTimeoutPerConnection(timeout * 1000);
                changedSettings();
            }
        });
        addComponentToBox(timeoutBox, timeoutSlider);

        //タイムアウトスライダーとラベルの間に隙間を開ける
        timeoutBox.add(Box.createHorizontalStrut(GAP));

        //タイムアウト表示ラベル
        timeoutLabel = createEmphasizedLabel();
        timeoutLabel.setHorizontalAlignment(JLabel.RIGHT);
        timeoutLabel.setMinimumSize(new Dimension(0, 0));
        timeoutLabel.setMaximumSize(new Dimension(40, COMPONENT_HEIGHT));
        timeoutLabel.setPreferredSize(new Dimension(40, COMPONENT_HEIGHT));
        timeoutLabel.setSize(new Dimension(40, COMPONENT_HEIGHT));
        addComponentToBox(timeoutBox, timeoutLabel);

        //コンポーネントを並べる
        return createTabBox(Messages.get("Limits"), new JComponent[] {
                                                                     //最大接続数
                                                                     maxDownloadsBox,

                                                                     //接続タイムアウト
                                                                     timeoutBox, });

    }

    //タブ2: 絞込タブ
    private JComponent createFiltersBox() {

        //コンボボックス(ホスト)を作成する
        scanHostFilterComboBox = new JComboBox(hostFilterMap.keySet().toArray());
        // Sets the host filter used while scanning pages. It shares the captions of hostFilterMap
        // with the download host combo but has its own renderer instance.
        ListCellRenderer scanHostFilterRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String label = hostFilterMap.get(value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        };
        scanHostFilterComboBox.setRenderer(scanHostFilterRenderer);
        scanHostFilterComboBox.setName(Messages.get("Host"));
        scanHostFilterComboBox.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        scanHostFilterComboBox.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        scanHostFilterComboBox.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        scanHostFilterComboBox.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        scanHostFilterComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                changed();
            }

            private void changed() {
                Settings.HostFilter selectedItem = (Settings.HostFilter) scanHostFilterComboBox.getSelectedItem();
                currentSettings.setScanHostFilter(selectedItem);
                changedSettings();
            }
        });

        //URLテキストボックス(走査)を作成する
        Box pageUrlFilterBox = Box.createHorizontalBox();
        // The URL row pairs a match-action combo with a pattern text field. The row caption comes
        // from the box name, so neither child needs a name.
        pageUrlFilterBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, COMPONENT_HEIGHT));
        pageUrlFilterBox.setName(Messages.get("URL"));

        pageUrlFilterComboBox = new JComboBox(filterMap.keySet().toArray());
        ListCellRenderer textFilterComboBoxRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String label = filterMap.get(value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        };
        pageUrlFilterComboBox.setRenderer(textFilterComboBoxRenderer);
        pageUrlFilterComboBox.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        pageUrlFilterComboBox.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        pageUrlFilterComboBox.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        pageUrlFilterComboBox.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        pageUrlFilterComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                changed();
            }

            private void changed() {
                Settings.FilterAction selectedItem = (Settings.FilterAction) pageUrlFilterComboBox.getSelectedItem();
                currentSettings.setPageUrlScanFilterAction(selectedItem);
                changedSettings();
            }
        });
        addComponentToBox(pageUrlFilterBox, pageUrlFilterComboBox);

        pageUrlFilterBox.add(Box.createHorizontalStrut(GAP));

        pageUrlFilterTextField = new JTextField();
        Document pageUrlFilterDocument = pageUrlFilterTextField.getDocument();
        pageUrlFilterDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setPageUrlScanFilter(pageUrlFilterTextField.getText());
                changedSettings();
            }
        });
        pageUrlFilterTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        pageUrlFilterTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, COMPONENT_HEIGHT));
        pageUrlFilterTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        pageUrlFilterTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        addComponentToBox(pageUrlFilterBox, pageUrlFilterTextField);

        //コンボボックス(ホスト)を作成する
        downloadHostFilterComboBox = new JComboBox(hostFilterMap.keySet().toArray());
        ListCellRenderer downloadHostFilterRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String label = hostFilterMap.get(value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        };
        downloadHostFilterComboBox.setRenderer(downloadHostFilterRenderer);
        downloadHostFilterComboBox.setName(Messages.get("Host"));
        downloadHostFilterComboBox.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        downloadHostFilterComboBox.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        downloadHostFilterComboBox.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        downloadHostFilterComboBox.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        downloadHostFilterComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                changed();
            }

            private void changed() {
                Settings.HostFilter selectedItem = (Settings.HostFilter) downloadHostFilterComboBox.getSelectedItem();
                currentSettings.setDownloadHostFilter(selectedItem);
                changedSettings();
            }
        });

        //URLテキストボックス(ダウンロード)を作成する
        Box imageUrlFilterBox = Box.createHorizontalBox();
        imageUrlFilterBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, COMPONENT_HEIGHT));
        imageUrlFilterBox.setName(Messages.get("URL"));

        imageUrlFilterComboBox = new JComboBox(filterMap.keySet().toArray());
        ListCellRenderer imageUrlFilterActionComboBoxRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String label = filterMap.get(value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        };
        imageUrlFilterComboBox.setRenderer(imageUrlFilterActionComboBoxRenderer);
        imageUrlFilterComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                changed();
            }

            private void changed() {
                Settings.FilterAction selectedItem = (Settings.FilterAction) imageUrlFilterComboBox.getSelectedItem();
                currentSettings.setImageUrlScanFilterAction(selectedItem);
                changedSettings();
            }
        });
        imageUrlFilterComboBox.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        imageUrlFilterComboBox.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        imageUrlFilterComboBox.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        imageUrlFilterComboBox.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        addComponentToBox(imageUrlFilterBox, imageUrlFilterComboBox);

        imageUrlFilterBox.add(Box.createHorizontalStrut(GAP));

        imageUrlFilterTextField = new JTextField();
        Document imageUrlFilterDocument = imageUrlFilterTextField.getDocument();
        imageUrlFilterDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setImageUrlScanFilter(imageUrlFilterTextField.getText());
                changedSettings();
            }
        });
        imageUrlFilterTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        imageUrlFilterTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, COMPONENT_HEIGHT));
        imageUrlFilterTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        imageUrlFilterTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        addComponentToBox(imageUrlFilterBox, imageUrlFilterTextField);

        //画像拡張子ボックスを作成する
        Box imageFormatBox = Box.createHorizontalBox();
        imageFormatBox.setName(Messages.get("ImageFormats"));

        // 大文字・小文字を区別しないのでまず画像拡張子一覧を整形する
        Set<String> imageFormatNames = new TreeSet<String>();
        // Folds the default format names case-insensitively into a sorted set of upper-case names.
        // For example, jpg, JPG and png become JPG and PNG, giving one check box for each.
        for (Iterator<String> i = Settings.getDefaultImageFormats().iterator(); i.hasNext();) {
            String imageFormatName = i.next();
            if (!imageFormatNames.contains(imageFormatName.toLowerCase()) && !imageFormatNames.contains(imageFormatName.toUpperCase())) {
                imageFormatNames.add(imageFormatName.toUpperCase());
            }
        }

        //整形した一覧からチェックボックスを作成する
        imageFormatCheckBoxes = new ArrayList<JCheckBox>(imageFormatNames.size());
        for (Iterator<String> i = imageFormatNames.iterator(); i.hasNext();) {

            String imageFormatName = i.next();

            // The check box text is the upper-case name, and both the listener below and
            // displayImageFormats key on that text.
            JCheckBox imageFormatCheckBox = new JCheckBox(imageFormatName);
            imageFormatCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Ticking adds both the upper- and lower-case spelling, and unticking removes
                    // both. The JPG box therefore adds or removes JPG and jpg together.
                    String value = imageFormatCheckBox.getText();
                    String upperCase = value.toUpperCase();
                    String lowerCase = value.toLowerCase();

                    // The set is fetched from currentSettings at event time. The box therefore
                    // edits whichever Settings object is current, even after Load or Reset has
                    // replaced it.
                    Set<String> imageFormats = currentSettings.getImageFormats();
                    //チェックが入っているとき
                    if (imageFormatCheckBox.isSelected()) {
                        imageFormats.add(upperCase);
                        imageFormats.add(lowerCase);
                    }
                    //チェックが入っていないとき
                    else {
                        imageFormats.remove(upperCase);
                        imageFormats.remove(lowerCase);
                    }
                    // changedSettings is called after the set was edited, so its validation and
                    // colouring see the new format selection.
                    changedSettings();
                }
            });
            imageFormatCheckBoxes.add(imageFormatCheckBox);
            addComponentToBox(imageFormatBox, imageFormatCheckBox);
        }

        //コンポーネントを並べる
        return createTabBox(Messages.get("Filters"), new JComponent[] {
                                                                      //走査
                                                                      createHeader(Messages.get("Scan")), scanHostFilterComboBox, pageUrlFilterBox,

                                                                      //スペーサー
                                                                      createHorizontalSeparator(),

                                                                      //ダウンロード
                                                                      createHeader(Messages.get("Download")), downloadHostFilterComboBox, imageUrlFilterBox, imageFormatBox });

    }

    //タブ4: 接続タブ
    private JComponent createConnectionBox() {

        //チェックボックス(認証有効)を作成する
        authenticationEnabledCheckBox = new JCheckBox();
        // The check box has no text of its own. Its name supplies the row caption, and the box is
        // sized to a 22-pixel square.
        authenticationEnabledCheckBox.setName(Messages.get("EnableAuthentication"));
        authenticationEnabledCheckBox.setMinimumSize(new Dimension(COMPONENT_HEIGHT, COMPONENT_HEIGHT));
        authenticationEnabledCheckBox.setMaximumSize(new Dimension(COMPONENT_HEIGHT, COMPONENT_HEIGHT));
        authenticationEnabledCheckBox.setPreferredSize(new Dimension(COMPONENT_HEIGHT, COMPONENT_HEIGHT));
        authenticationEnabledCheckBox.setSize(new Dimension(COMPONENT_HEIGHT, COMPONENT_HEIGHT));
        // Toggling only stores the flag. changedSettings then enables or disables the username and
        // password fields to match it.
        authenticationEnabledCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                currentSettings.setAuthenticationEnabled(authenticationEnabledCheckBox.isSelected());
                changedSettings();
            }
        });

        //テキストフィールド(ユーザ名)を作成する
        usernameTextField = new JTextField();
        Document usernameDocument = usernameTextField.getDocument();
        usernameDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setAuthenticationUsername(usernameTextField.getText());
                changedSettings();
            }
        });
        usernameTextField.setName(Messages.get("Username"));
        usernameTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        usernameTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        usernameTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        usernameTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));

        //パスワードフィールド(パスワード)を作成する
        passwordPasswordField = new JPasswordField();
        Document passwordDocument = passwordPasswordField.getDocument();
        // The password is converted from getPassword's char array to a String on every keystroke
        // for storage. While authentication is enabled, changedSettings colours the field by
        // isValidAuthenticationPassword.
        passwordDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setAuthenticationPassword(String.valueOf(passwordPasswordField.getPassword()));
                changedSettings();
            }
        });

        passwordPasswordField.setName(Messages.get("Password"));
        passwordPasswordField.setEchoChar('*');
        passwordPasswordField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        passwordPasswordField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        passwordPasswordField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        passwordPasswordField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));

        //コンボボックス(プロキシの種類)を作成する
        ListCellRenderer connectionTypeRenderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String label = connectionTypeMap.get(value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        };

        proxyTypeComboBox = new JComboBox(connectionTypeMap.keySet().toArray());
        proxyTypeComboBox.setName(Messages.get("ConnectionType"));
        proxyTypeComboBox.setRenderer(connectionTypeRenderer);
        proxyTypeComboBox.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        proxyTypeComboBox.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        proxyTypeComboBox.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        proxyTypeComboBox.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        // This combo uses an ActionListener rather than an ItemListener, so one selection leads to
        // one changed call instead of a deselect and select pair.
        proxyTypeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setConnectionType((Proxy.Type) proxyTypeComboBox.getSelectedItem());
                changedSettings();
            }
        });

        //テキストフィールド（プロキシのホスト)を作成する
        proxyHostTextField = new JTextField();
        proxyHostTextField.setName(Messages.get("ProxyHost"));
        proxyHostTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        proxyHostTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH * 2, COMPONENT_HEIGHT));
        // A preferred width of 0 leaves the host field's width to whatever space the row gets, up
        // to its 320-pixel maximum.
        proxyHostTextField.setPreferredSize(new Dimension(0, COMPONENT_HEIGHT));
        proxyHostTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH, COMPONENT_HEIGHT));
        proxyHostTextField.setOpaque(true);
        Document proxyHostDocument = proxyHostTextField.getDocument();
        proxyHostDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setProxyHost(proxyHostTextField.getText());
                changedSettings();
            }
        });

        //テキストフィールド(プロキシのポート)を作成する
        proxyPortTextField = new JTextField();
        proxyPortTextField.setName(Messages.get("ProxyPort"));
        proxyPortTextField.setMinimumSize(new Dimension(0, COMPONENT_HEIGHT));
        proxyPortTextField.setMaximumSize(new Dimension(INPUT_COMPONENT_WIDTH / 2, COMPONENT_HEIGHT));
        proxyPortTextField.setPreferredSize(new Dimension(INPUT_COMPONENT_WIDTH / 2, COMPONENT_HEIGHT));
        proxyPortTextField.setSize(new Dimension(INPUT_COMPONENT_WIDTH / 2, COMPONENT_HEIGHT));
        proxyPortTextField.setOpaque(true);
        Document proxyPortDocument = proxyPortTextField.getDocument();
        // Unlike the other text fields, this one also reacts to changedUpdate. The raw text is
        // stored, and whether it forms a valid port is left to isValidProxyPort.
        proxyPortDocument.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                changed();
            }

            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                currentSettings.setProxyPort(proxyPortTextField.getText());
                changedSettings();
            }
        });

        //コンポーネントを並べる
        return createTabBox(Messages.get("Connections"), new JComponent[] {
                                                                          //プロキシ
                                                                          createHeader(Messages.get("Proxy")), proxyTypeComboBox, proxyHostTextField, proxyPortTextField,

                                                                          //スペーサー
                                                                          createHorizontalSeparator(),

                                                                          //認証
                                                                          createHeader(Messages.get("Authentication")), authenticationEnabledCheckBox, usernameTextField, passwordPasswordField });

    }

    //タブ5: このアプリケーションについて
    private JComponent createAboutThisBox() {

        //水平位置決めボックス
        Box box = Box.createHorizontalBox();

        //テキストペイン
        JTextPane textPane = new JTextPane();

        //属性を作成する
        StyledDocument doc = textPane.getStyledDocument();

        // The application name is set in 24-point bold. The lines after it use an empty attribute
        // set and so take the pane's default style.
        SimpleAttributeSet applicationNameAttribute = new SimpleAttributeSet();
        StyleConstants.setFontSize(applicationNameAttribute, 24);
        StyleConstants.setBold(applicationNameAttribute, true);

        SimpleAttributeSet otherAttribute = new SimpleAttributeSet();
        String newLine = "\n";

        // Each insert appends at the current document length, so every offset passed is in range.
        try {
            doc.insertString(doc.getLength(), Messages.get("ApplicationName"), applicationNameAttribute);
            doc.insertString(doc.getLength(), newLine + newLine + String.format("Version %s", Defaults.get("Version")) + newLine + newLine, otherAttribute);
            doc.insertString(doc.getLength(), "(c) Copyright 2007  Sample Author  All rights reserved" + newLine, otherAttribute);
            doc.insertString(doc.getLength(), Defaults.get("MailAddress") + newLine, otherAttribute);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        // The about text is read-only: it can be selected but not edited.
        textPane.setEditable(false);
        textPane.setBorder(new EmptyBorder(new Insets(0, GAP, 0, 0)));
        textPane.setName("<html></html>");
        addComponentToBox(box, textPane);
        // The about tab is pinned to 132 pixels high, and createTabBox adopts that height as the
        // tab's maximum.
        int height = 132;
        box.setMinimumSize(new Dimension(0, height));
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        box.setPreferredSize(new Dimension(0, height));

        // With withLabel false the text pane fills its row with no caption column in front of it.
        return createTabBox(Messages.get("AboutThisApplication"), new JComponent[] { box }, false);

    }

    //実行コントローラの更に下の処理状況表示領域を作成する
    private Box createProcessStatusBox() {

        //垂直位置決めボックス
        Box processStatusBox = Box.createVerticalBox();

        //処理状況表示領域
        processStatusTextArea = new JTextArea();
        // The status area is read-only for the user. Each task receives it through its Args.
        processStatusTextArea.setEditable(false);

        processStatusScrollPane = new JScrollPane(processStatusTextArea);
        // With the vertical scroll bar always shown, the viewport width stays the same when the
        // output first overflows.
        processStatusScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // A preferred width of 0 lets the frame decide the width, and 220 pixels is the starting
        // height.
        processStatusScrollPane.setPreferredSize(new Dimension(0, TEXT_AREA_HEIGHT));

        //ボックスにスクロールペインを追加する
        processStatusBox.add(processStatusScrollPane);

        return processStatusBox;

    }

    //実行コントローラを作成する
    private Box createExecuteBox() {

        Box executeBox = Box.createHorizontalBox();
        executeBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, COMPONENT_HEIGHT));
        // A shadow-coloured line with GAP padding inside frames the run buttons and sets them
        // apart from the tabs.
        executeBox.setBorder(BorderFactory.createCompoundBorder(new LineBorder(SystemColor.controlShadow), new EmptyBorder(GAP, GAP, GAP, GAP)));

        downloadsButton = new JButton(Messages.get("Downloads"));
        downloadsButton.setMinimumSize(new Dimension(WIDE_BUTTON_WIDTH, COMPONENT_HEIGHT));
        downloadsButton.setMaximumSize(new Dimension(WIDE_BUTTON_WIDTH, COMPONENT_HEIGHT));
        downloadsButton.setPreferredSize(new Dimension(WIDE_BUTTON_WIDTH, COMPONENT_HEIGHT));
        downloadsButton.setSize(new Dimension(WIDE_BUTTON_WIDTH, COMPONENT_HEIGHT));
        downloadsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openDownloadDirectory();
            }
        });
        // Downloads sits alone on the left, and the glue added after it pushes Test, Start and
        // Cancel to the right edge. changedSettings enables Downloads only while the download
        // directory passes validation.
        executeBox.add(downloadsButton);

        //水平方向のウェイトを作成する
        executeBox.add(Box.createHorizontalGlue());

        //テストボタンを作成する
        testButton = new JButton(Messages.get("Test"));
        testButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        testButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        testButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        testButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                testConnection();
            }
        });
        executeBox.add(testButton);

        //ボタン間の隙間を開ける
        executeBox.add(Box.createHorizontalStrut(GAP));

        //開始ボタンを作成する
        startButton = new JButton(Messages.get("Start"));
        startButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        startButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        startButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        startButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                scanAndDownload();
            }
        });
        executeBox.add(startButton);

        executeBox.add(Box.createHorizontalStrut(GAP));

        //中止ボタンを作成する
        cancelButton = new JButton(Messages.get("Cancel"));
        cancelButton.setMinimumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        cancelButton.setMaximumSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        cancelButton.setPreferredSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        cancelButton.setSize(new Dimension(BUTTON_WIDTH, COMPONENT_HEIGHT));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // cancel(false) marks the task cancelled without interrupting its worker thread,
                // and the DONE state change that follows unlocks the form. The button is enabled
                // on a task's STARTED event, and every changedSettings call disables it again.
                scanAndDownloadTask.cancel(false);
            }
        });
        executeBox.add(cancelButton);

        return executeBox;

    }

    //コンポーネントの背景色を設定する
    private void setComponentBackground(JComponent component, boolean valid) {
        // Only two colours are used: the system text colour for a valid value and the orange
        // warning colour for an invalid one.
        if (valid) {
            component.setBackground(BACKGROUND_OK);
        } else {
            component.setBackground(BACKGROUND_NG);
        }
    }

    //コンポーネントの状態をチェックする
    private void changedSettings() {

        //元の設定情報と比較して変更の有無を判定する
        currentSettings.setChanged(!currentSettings.equals(originalSettings));

        // Disabled credential fields are painted as valid, so an unused empty username or password
        // does not show the warning colour.
        if (currentSettings.isAuthenticationEnabled()) {

            usernameTextField.setEnabled(true);
            passwordPasswordField.setEnabled(true);
            setComponentBackground(usernameTextField, currentSettings.isValidAuthenticationUsername());
            setComponentBackground(passwordPasswordField, currentSettings.isValidAuthenticationPassword());

        } else {

            usernameTextField.setEnabled(false);
            passwordPasswordField.setEnabled(false);
            setComponentBackground(usernameTextField, true);
            setComponentBackground(passwordPasswordField, true);

        }

        //対象URL
        boolean validTargetUrl = currentSettings.isValidTargetUrl();
        setComponentBackground(targetUrlTextField, validTargetUrl);

        //ダウンロードディレクトリ
        boolean validDownloadDirectory = currentSettings.isValidDownloadDirectory();
        // One validation result both enables the Downloads button and colours the directory field.
        downloadsButton.setEnabled(validDownloadDirectory);
        setComponentBackground(downloadDirectoryTextField, validDownloadDirectory);

        // With a direct connection, the proxy host and port fields are disabled and painted valid,
        // whatever text they hold.
        if (currentSettings.getConnectionType().equals(Proxy.Type.DIRECT)) {

            proxyHostTextField.setEnabled(false);
            proxyPortTextField.setEnabled(false);
            setComponentBackground(proxyHostTextField, true);
            setComponentBackground(proxyPortTextField, true);

        } else {

            proxyHostTextField.setEnabled(true);
            proxyPortTextField.setEnabled(true);
            setComponentBackground(proxyHostTextField, currentSettings.isValidProxyHost());
            setComponentBackground(proxyPortTextField, currentSettings.isValidProxyPort());

        }

        //画像の拡張子
        boolean validImageFormats = currentSettings.isValidImageFormats();

        // All format check boxes share the single verdict of isValidImageFormats, so either all of
        // them turn orange or none do.
        for (JCheckBox imageFormatCheckBox : imageFormatCheckBoxes) {
            setComponentBackground(imageFormatCheckBox, validImageFormats);
        }

        //開始ボタン
        startButton.setEnabled(currentSettings.readyToScanAndDownload());

        //テストボタン
        testButton.setEnabled(currentSettings.readyToTestConnection());

        //中止ボタン
        cancelButton.setEnabled(false);

        //保存ボタン
        saveButton.setEnabled(currentSettings.hasSaved() && currentSettings.hasChanged());

        // Save, enabled just above, needs both an earlier successful save or load and a difference
        // from originalSettings. The title is refreshed last so it shows the changed flag computed
        // at the top.
        updateTitle();
    }

    //タスクの状態に応じてコンポーネントの有効・無効を切り替える
    private void changedScanAndDownloadTaskProperty(PropertyChangeEvent evt) {

        // SwingWorker reports every property change of the task here, not only state changes. Only
        // STARTED and DONE act; the list below is rebuilt on each call made while the state is
        // STARTED.
        // The state is taken from the event, not from the task: a short run is already done when
        // its STARTED event arrives, and getState would then report DONE twice.
        Object state = evt.getNewValue();

        //開始したとき
        if (SwingWorker.StateValue.STARTED.equals(state)) {

            // The list is rebuilt at each STARTED event rather than reused, because DONE sets the
            // field to null. It covers every input plus Test and Start, but not Downloads or
            // Cancel.
            disableComponents = new ArrayList<JComponent>();

            //設定情報
            disableComponents.add(settingsNameTextField);
            disableComponents.add(saveButton);
            disableComponents.add(saveAsButton);
            disableComponents.add(loadButton);
            disableComponents.add(resetButton);

            //基本
            disableComponents.add(targetUrlTextField);
            disableComponents.add(downloadDirectoryTextField);
            disableComponents.add(chooseDownloadDirectoryButton);
            disableComponents.add(sameDownloadUrlActionComboBox);

            //絞込
            disableComponents.add(scanHostFilterComboBox);
            disableComponents.add(pageUrlFilterTextField);
            disableComponents.add(pageUrlFilterComboBox);
            disableComponents.add(downloadHostFilterComboBox);
            disableComponents.add(imageUrlFilterTextField);
            disableComponents.add(imageUrlFilterComboBox);
            for (JComponent imageFormatCheckBox : imageFormatCheckBoxes) {
                disableComponents.add(imageFormatCheckBox);
            }

            //負荷
            disableComponents.add(maxDownloadsSlider);
            disableComponents.add(timeoutSlider);

            //接続
            disableComponents.add(proxyTypeComboBox);
            disableComponents.add(proxyHostTextField);
            disableComponents.add(proxyPortTextField);
            disableComponents.add(authenticationEnabledCheckBox);
            disableComponents.add(usernameTextField);
            disableComponents.add(passwordPasswordField);

            //実行
            disableComponents.add(testButton);
            disableComponents.add(startButton);

            // Every listed control is locked, so no edit can reach currentSettings while the
            // running task works with the object passed in its Args.
            for (JComponent disableComponent : disableComponents) {
                disableComponent.setEnabled(false);
            }

            // Cancel is the only run button left active during the task.
            cancelButton.setEnabled(true);

        }
        //完了したとき
        else if (SwingWorker.StateValue.DONE.equals(state)) {

            // Every listed control is enabled here, including credential and proxy fields that the
            // current settings keep disabled. The displaySettings call below routes the values
            // through the widget listeners, whose changedSettings calls set those states and the
            // button states again.
            for (JComponent disableComponent : disableComponents) {
                disableComponent.setEnabled(true);
            }

            //モデルを更新する
            displaySettings(currentSettings);

            // Clearing both fields marks that no task is running. Test or Start build a fresh task
            // the next time they are pressed.
            scanAndDownloadTask = null;
            disableComponents = null;

        }

    }

    //タイトルを更新する
    private void updateTitle() {
        String settingsName = getDisplaySettingsName();
        // For a name Photos with unsaved changes, the title is the application name followed by "
        // - Photos (" + the Changed caption + ") -". Without changes the title ends in "  - Photos
        // -".
        String changed = currentSettings.hasChanged() ? "(" + Messages.get("Changed") + ") " : "";
        setTitle(Messages.get("ApplicationName") + String.format("  - %s %s-", settingsName, changed));
    }

    //設定情報名を取得する
    private String getDisplaySettingsName() {
        // The name is read from the text field, not from currentSettings. A null, empty or
        // whitespace-only name is shown as the Untitled caption.
        String settingsName = settingsNameTextField.getText();
        if (StringUtils.isBlank(settingsName)) {
            settingsName = Messages.get("Untitled");
        }
        return settingsName;
    }

    //現在の設定情報を保存する
    private void saveSettings() {

        //保存先ファイルのパスを取得する
        String settingsFile = settingsFilePathLabel.getText();

        //保存先ファイルのパスからファイル型を生成する
        File fSettingsFile = new File(settingsFile);

        //保存する
        if (!currentSettings.save(fSettingsFile)) {
            // The target file is the path currently shown in the label, set by Save As or Load. A
            // failed save returns here and leaves the flags, the baseline and the Save button as
            // they were.
            return;
        }

        //保存済みとする
        currentSettings.setSaved(true);

        //変更なし
        currentSettings.setChanged(false);

        //比較モデルを更新する
        originalSettings = (Settings) currentSettings.clone();

        //保存ボタンは押せないようにする
        saveButton.setEnabled(false);

        // After the clone above, currentSettings equals originalSettings. The next edit that makes
        // them differ re-enables Save through changedSettings, and the title loses its changed
        // marker here.
        updateTitle();

        // The folder of the saved file becomes the starting folder of the next Load.
        updateSettingsDirectory(fSettingsFile.getParent());

    }

    //ユーザ領域の情報(現在の設定ファイルディレクトリ)を更新します
    private void updateSettingsDirectory(String directory) {
        // The folder is stored under the SettingsDirectory key and written out through
        // Defaults.save. loadSettings reads the same key back.
        Defaults.set("SettingsDirectory", directory);
        Defaults.save();
    }

    //別名で保存します
    private void saveSettingsAs() {

        final String fileSuffix = ".settings";

        // The proposed file is the chooser's current folder plus the display name and the suffix.
        // A blank name in folder data, for example, proposes data/ + the Untitled caption +
        // .settings.
        String directory = settingsFileChooser.getCurrentDirectory().getAbsolutePath();
        String settingsName = getDisplaySettingsName();
        settingsFileChooser.setSelectedFile(new File(directory + "/" + settingsName + fileSuffix));

        // showSaveDialog blocks until the dialog closes, and nothing is saved unless it returns
        // APPROVE_OPTION.
        int result = settingsFileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            String settingsFile = settingsFileChooser.getSelectedFile().getAbsolutePath();
            // A missing suffix is appended, so choosing photos saves to photos.settings in the
            // selected folder.
            if (!settingsFile.endsWith(fileSuffix)) {
                settingsFile = settingsFile + fileSuffix;
            } else if (settingsFile.equals(fileSuffix)) {
                settingsFile = settingsName + fileSuffix;
            }
            // The path goes into the label before saveSettings runs, because saveSettings takes
            // its target file from the label.
            settingsFilePathLabel.setText(settingsFile);
            saveSettings();
        }

    }

    //設定ファイルを選択して、設定情報をロードする
    private void loadSettings() {

        //ファイル選択ダイアログでファイルを選択する
        settingsFileChooser.setCurrentDirectory(new File(Defaults.get("SettingsDirectory")));

        // The chooser opens in the folder last saved to or loaded from, as recorded in Defaults,
        // and only APPROVE_OPTION continues.
        int result = settingsFileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {

            File selectedFile = settingsFileChooser.getSelectedFile();

            //設定情報をロードする
            if (!originalSettings.load(settingsFileChooser.getSelectedFile())) {
                // The file is read into originalSettings, so the baseline becomes the file's
                // contents. A failed load returns before currentSettings, the path label or the
                // stored folder change.
                return;
            }
            // currentSettings becomes a clone of the loaded baseline and is marked saved. Save can
            // then write back to this same file once the settings differ from it.
            currentSettings = (Settings) originalSettings.clone();
            currentSettings.setSaved(true);

            settingsFilePathLabel.setText(selectedFile.getAbsolutePath());

            updateSettingsDirectory(selectedFile.getParent());
            // displaySettings runs last, after the path label and the folder are set. The
            // listeners it triggers recompute the changed flag against the new baseline.
            displaySettings(currentSettings);

        }

    }

    //設定情報をデフォルトにリセットする
    private void loadDefaultSettings() {
        // Used by the constructor and by Reset. currentSettings must be assigned before
        // displaySettings, because the widget listeners it triggers write into currentSettings.
        originalSettings = Settings.getDefaultSettings();
        currentSettings = (Settings) originalSettings.clone();
        displaySettings(currentSettings);
        // The path is cleared, so Save no longer points at a file from an earlier load or save.
        settingsFilePathLabel.setText("");
    }

    //設定情報を画面に表示する
    private void displaySettings(Settings settings) {

        // Each value is pushed into its widget. A setter that changes a widget fires that widget's
        // listener, which copies the value back into currentSettings and runs changedSettings.
        // This method is therefore only called with currentSettings itself.
        settingsNameTextField.setText(settings.getName());
        targetUrlTextField.setText(settings.getTargetUrl());
        downloadDirectoryTextField.setText(settings.getDownloadDirectory());
        sameDownloadUrlActionComboBox.setSelectedItem(settings.getSameDownloadURLAction());
        scanHostFilterComboBox.setSelectedItem(settings.getScanHostFilter());
        pageUrlFilterComboBox.setSelectedItem(settings.getPageUrlScanFilterAction());
        pageUrlFilterTextField.setText(settings.getPageUrlScanFilter());
        downloadHostFilterComboBox.setSelectedItem(settings.getDownloadHostFilter());
        imageUrlFilterComboBox.setSelectedItem(settings.getImageUrlScanFilterAction());
        imageUrlFilterTextField.setText(settings.getImageUrlScanFilter());

        displayImageFormats(settings);

        maxDownloadsSlider.setValue(settings.getMaxDownloads());

        // Milliseconds become seconds by integer division, so a stored 1500 shows as position 1.
        // If the slider position actually changes, its listener writes back 1000.
        timeoutSlider.setValue(settings.getTimeoutPerConnection() / 1000);

        authenticationEnabledCheckBox.setSelected(settings.isAuthenticationEnabled());
        usernameTextField.setText(settings.getAuthenticationUsername());
        passwordPasswordField.setText(settings.getAuthenticationPassword());

        proxyTypeComboBox.setSelectedItem(settings.getConnectionType());
        proxyHostTextField.setText(settings.getProxyHost());
        // The port is shown through String.valueOf, and the port field's listener reads it back as
        // text.
        proxyPortTextField.setText(String.valueOf(settings.getProxyPort()));

    }

    //画像の拡張子チェックボックスを表示する
    private void displayImageFormats(Settings settings) {
        Set<String> imageFormats = settings.getImageFormats();

        for (JCheckBox imageFormatCheckBox : imageFormatCheckBoxes) {
            // A box is ticked only if the set holds the upper-case spelling, so a set containing
            // only jpg leaves the JPG box unticked. When setSelected changes a box's state, the
            // box's listener adds or removes both spellings.
            imageFormatCheckBox.setSelected(imageFormats.contains(imageFormatCheckBox.getText()));
        }
    }

    //ダウンロードディレクトリを開く
    private void openDownloadDirectory() {

        Runtime runtime = null;
        try {
            runtime = Runtime.getRuntime();
            // Runs explorer through cmd.exe with the directory in double quotes. exec returns
            // without waiting for the window to open, and an IOException from starting the process
            // is only printed.
            runtime.exec(String.format("cmd.exe /c explorer \"%s\"", currentSettings.getDownloadDirectory()));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //テスト接続を行う
    private void testConnection() {

        try {

            // Identical to scanAndDownload except that the Args are flagged as a test run.
            ScanAndDownloadTask.Args scanAndDownloadTaskArgs = new ScanAndDownloadTask.Args();
            scanAndDownloadTaskArgs.setSettings(currentSettings);
            scanAndDownloadTaskArgs.setTest(true);
            scanAndDownloadTaskArgs.setTextArea(processStatusTextArea);

            // A new task is built for each run, since a SwingWorker can execute only once. The
            // field replaces any earlier task, and Cancel then acts on this one.
            scanAndDownloadTask = new ScanAndDownloadTask(scanAndDownloadTaskArgs);
            // The listener is attached before execute, so the STARTED state change is not missed.
            scanAndDownloadTask.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    changedScanAndDownloadTaskProperty(evt);
                }
            });
            // execute returns at once. The work runs on a SwingWorker background thread, and the
            // property change events are delivered on the event dispatch thread.
            scanAndDownloadTask.execute();

        } catch (Exception e) {
            // If building or starting the task throws, the stack trace is printed and the form
            // stays unlocked, because no STARTED event arrives.
            e.printStackTrace();
        }

    }

    //対象URLを走査、ダウンロードする
    private void scanAndDownload() {

        try {

            ScanAndDownloadTask.Args scanAndDownloadTaskArgs = new ScanAndDownloadTask.Args();
            // Passes currentSettings and the status area to the task, leaving the test flag unset
            // so a full scan and download runs.
            scanAndDownloadTaskArgs.setSettings(currentSettings);
            scanAndDownloadTaskArgs.setTextArea(processStatusTextArea);

            scanAndDownloadTask = new ScanAndDownloadTask(scanAndDownloadTaskArgs);
            scanAndDownloadTask.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    changedScanAndDownloadTaskProperty(evt);
                }
            });
            scanAndDownloadTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //ダウンロードディレクトリを変更する
    private void chooseDownloadDirectory() {

        //有効なダウンロードディレクトリのとき
        if (currentSettings.isValidDownloadDirectory()) {
            // The chooser opens at the typed folder only when that folder passes validation;
            // otherwise it keeps the folder it last showed.
            downloadDirectoryFileChooser.setCurrentDirectory(new File(downloadDirectoryTextField.getText()));
        }

        int result = downloadDirectoryFileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedDirectory = downloadDirectoryFileChooser.getSelectedFile();
            // The absolute path goes into the text field, whose document listener stores it in
            // currentSettings and revalidates the form.
            downloadDirectoryTextField.setText(selectedDirectory.getAbsolutePath());
        }

    }

}
