package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import thunderheadeng.gui.guiDialog;

/** Dialog that leads through a chain of {@link AWizardCard}s; {@link #doModal()} returns 1 when finished. */
public class WizardDlg<T> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final AWizardCard<T> d_first;
    private final Deque<AWizardCard<T>> d_visited = new ArrayDeque<>();
    private final JLabel d_pageTitle = new JLabel();
    private final JPanel d_cardHolder = new JPanel(new BorderLayout());
    private final JButton d_back = new JButton("< Back"), d_next = new JButton("Next >"),
            d_finish = new JButton("Finish"), d_cancel = new JButton("Cancel");
    private T d_data;

    public WizardDlg(Window owner, String title, String heading, AWizardCard<T> first)
    {
        super(owner, title, CANCEL);
        d_first = first;
        JLabel head = new JLabel(heading);
        head.setFont(head.getFont().deriveFont(Font.BOLD, head.getFont().getSize2D() + 2f));
        d_pageTitle.setFont(d_pageTitle.getFont().deriveFont(Font.BOLD));
        JPanel top = new JPanel(new BorderLayout(0, 4));
        top.add(head, BorderLayout.NORTH);
        top.add(d_pageTitle, BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);
        getDialogPane().add(top, BorderLayout.NORTH);
        d_cardHolder.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        getDialogPane().add(d_cardHolder, BorderLayout.CENTER);

        d_back.addActionListener(e -> back());
        d_next.addActionListener(e -> next());
        d_finish.addActionListener(e -> finish());
        d_cancel.addActionListener(e -> buttonPressed(CANCEL));
        setButtons(new JComponent[] { d_back, d_next, d_finish, d_cancel });
        setResizable(true);
    }

    /** Starts the wizard on its first page, filled from data. */
    public void init(T data)
    {
        d_data = data;
        d_visited.clear();
        d_cardHolder.setPreferredSize(null);
        Dimension max = d_first.getMaxCardSize();
        show(d_first);
        d_cardHolder.setPreferredSize(new Dimension(Math.max(max.width, 360), Math.max(max.height, 120)));
        pack();
    }

    private AWizardCard<T> current()
    {
        return d_visited.peek();
    }

    private void show(AWizardCard<T> card)
    {
        card.initFrom(d_data);
        d_visited.push(card);
        d_cardHolder.removeAll();
        d_cardHolder.add(card, BorderLayout.CENTER);
        d_pageTitle.setText(card.getTitle());
        d_cardHolder.revalidate();
        d_cardHolder.repaint();
        updateButtons();
    }

    private void updateButtons()
    {
        AWizardCard<T> c = current();
        d_back.setEnabled(d_visited.size() > 1 && c.isActionEnabled(d_data, AWizardCard.BACK));
        d_next.setEnabled(c.getNext() != null && c.isActionEnabled(d_data, AWizardCard.NEXT));
        d_finish.setEnabled(c.isActionEnabled(d_data, AWizardCard.FINISH));
        d_cancel.setEnabled(c.isActionEnabled(d_data, AWizardCard.CANCEL));
    }

    @SuppressWarnings("unchecked")
    private void next()
    {
        AWizardCard<T> c = current();
        if (!c.validateData(true, true))
            return;
        c.saveTo(d_data);
        show((AWizardCard<T>) c.getNext());
    }

    private void back()
    {
        d_visited.pop();
        AWizardCard<T> c = d_visited.pop();
        show(c);
    }

    private void finish()
    {
        AWizardCard<T> c = current();
        if (!c.validateData(true, true))
            return;
        c.saveTo(d_data);
        d_status = OK;
        dispose();
    }

    @Override
    protected void buttonPressed(int id)
    {
        if (id == CANCEL)
            for (AWizardCard<T> c : d_visited)
                c.cancel();
        super.buttonPressed(id);
    }
}
