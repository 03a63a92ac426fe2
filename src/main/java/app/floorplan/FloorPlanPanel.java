/*
 * Draws one folder of a device tree as a floor plan: the folder's background image, each leaf
 * child as a status icon with its name, and the folder's active areas (the nodes from
 * getDummyNodes), which can be hovered, clicked to zoom into, or drawn anew. showFolder sets
 * currentFolder, childNodes and background, and paint picks one of three drawing modes from the
 * shared flags pulsing and zoomingIn. Animation threads, here and in UpOneAnimation, step those
 * modes through animStep and repaint. The mouse listeners write pressedNode, hoveredNode, areaMode
 * and newArea directly. The popup actions reach the enclosing UpsManagerFrame five parents up.
 * Images are cached by path in a static table shared by all panels.
 */
package app.floorplan;

import Venus.UPSnmp;

import app.settings.DeviceNode;

import app.config.ExtensionFilter;

import app.settings.UpsManagerFrame;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

////////////////////////////////////////////////////////////////////////////////
public final class FloorPlanPanel
        extends JPanel {
	////////////////////////////////////////////////////////////////////////////
	private static Hashtable<String, Image> imageCache = new Hashtable<String, Image>();
	/**
	 * Image of the folder being shown; both animation modes also draw it first as the base of
	 * every frame.
	 */
	Image background;
	Image zoomImage;
	/**
	 * Frame counter written by the animation threads and read by paint on the event thread, hence
	 * volatile. zoomIntoChild runs it 14 down to 1, then 0 down to -13, then 14 down to 1 again;
	 * UpOneAnimation runs it 1 up to 19.
	 */
	volatile int animStep = 0;
	/**
	 * In paint, pulsing selects drawPoints and zoomingIn selects drawZoomImage, with pulsing
	 * checked first; while either is true, no new zoom or up-one animation starts.
	 */
	volatile boolean zoomingIn = false;
	volatile boolean pulsing = false;
	/**
	 * True only between press and release in area mode; paint draws the rectangle being dragged
	 * only while it is set.
	 */
	boolean drawingArea = false;
	/**
	 * The area being zoomed into, or, when going up one level, the folder being left; the drawing
	 * methods read its rectangle.
	 */
	DeviceNode targetNode;
	/**
	 * Set by the active-area menu item once an area is chosen, so the next press and release draw
	 * that area.
	 */
	boolean areaMode = false;
	/**
	 * The area node chosen in the dialog; the drag overwrites its rectangle in place.
	 */
	DeviceNode newArea;
	public DefaultTreeModel treeModel;
	/**
	 * Leaf children of the current folder, rebuilt by showFolder; paint and iconAt iterate it, so
	 * showFolder must run before either.
	 */
	private DeviceNode[] childNodes;
	DeviceNode currentFolder;
	DeviceNode selectedNode;
	/**
	 * Icon under the most recent press, or null; move and the item popup actions act on it.
	 */
	DeviceNode pressedNode;
	DeviceNode hoveredNode;

	////////////////////////////////////////////////////////////////////////////
	JPopupMenu itemPopup = new JPopupMenu();
	JPopupMenu folderPopup = new JPopupMenu();

	////////////////////////////////////////////////////////////////////////////
	// Builds the popup menus on the first call, then loads the given image.
	private Image initMenus(String imagePath) {
		// The menus exist once they have items. This test keeps them from being filled twice,
		// because showFolder calls this method for every tree node while the image cache is empty.
		if (itemPopup.getComponentCount() == 0) {
			JMenuItem menuItem;
			itemPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("connect")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					// The connect and view items both make the pressed icon the selected one and
					// differ only in the flag passed to UPSnmp.setValue.
					selectedNode = pressedNode;
					UPSnmp.setValue(pressedNode, true);
					repaint();
				}
			});
			itemPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("view")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					selectedNode = pressedNode;
					UPSnmp.setValue(pressedNode, false);
					repaint();
				}
			});
			itemPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("pop5")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					((UpsManagerFrame) getParent().getParent().getParent()
							.getParent().getParent()).deleteNode(pressedNode);
					// Redisplays the folder so that childNodes is rebuilt from the folder's
					// current children.
					showFolder(currentFolder, treeModel);
				}
			});
			folderPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("upone")));
			menuItem.addActionListener(new UpOneListener(this));
			folderPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("newfolder")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					((UpsManagerFrame) getParent().getParent().getParent()
							.getParent().getParent())
							.addFolder(currentFolder);
				}
			});
			folderPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("new")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					((UpsManagerFrame) getParent().getParent().getParent()
							.getParent().getParent())
							.addUps(FloorPlanPanel.this);
				}
			});
			folderPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("changebackground")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					final JFileChooser fileChooser = new JFileChooser();
					// The chooser opens in the img directory relative to the working directory and
					// lists only gif and jpg files.
					fileChooser.setCurrentDirectory(new File("img"));
					final ExtensionFilter filter = new ExtensionFilter();
					filter.addExtension("gif");
					filter.addExtension("jpg");
					filter.setDescription(ResourceBundle.getBundle(
							"i18n/ManagerBundle").getString("images"));
					fileChooser.setFileFilter(filter);
					final int returnVal = fileChooser
							.showOpenDialog(FloorPlanPanel.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						// A folder's label is also the path of its background image, so storing
						// the chosen path and redisplaying the folder loads the new background.
						currentFolder.label = fileChooser.getSelectedFile()
								.getPath();
						showFolder(currentFolder, treeModel);
					}
				}
			});
			folderPopup.add(menuItem = new JMenuItem(ResourceBundle.getBundle(
					"i18n/ManagerBundle").getString("activearea")));
			menuItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent ae) {
					// Offers the current folder's active areas. A cancelled dialog returns null
					// and leaves area mode off.
					newArea = (DeviceNode) JOptionPane.showInputDialog(FloorPlanPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("selectarea"),
							"PowerNETGuard", JOptionPane.QUESTION_MESSAGE, null,
							currentFolder.getDummyNodes(), null);
					if (newArea != null)
						areaMode = true;
				}
			});
		}
		return loadImage(imagePath);
	}

	////////////////////////////////////////////////////////////////////////////
	public final Image loadImage(String label) {
		// A null label falls back to the blank image, so a node without its own image still gets a
		// background.
		if (label == null)
			label = "img/UPSnmpblank.jpg";
		if (imageCache.containsKey(label))
			return imageCache.get(label);
		// MediaTracker.waitForAll blocks the calling thread until the image finishes loading or
		// fails. The image goes into the cache before the wait, and if the wait throws, the image
		// is still returned.
		final MediaTracker tracker = new MediaTracker(FloorPlanPanel.this);
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		final Image image = toolkit.getImage(label);
		tracker.addImage(image, 0);
		imageCache.put(label, image);
		try {
			tracker.waitForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	////////////////////////////////////////////////////////////////////////////
	private int lastX, lastY, grabOffsetX, grabOffsetY;
	UPSnmp upsDevice;

	////////////////////////////////////////////////////////////////////////////
	public final void setSelectedNode(DeviceNode ups) {
		selectedNode = ups;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void setDevice(UPSnmp ups) {
		upsDevice = ups;
	}

	////////////////////////////////////////////////////////////////////////////
	public final void showFolder(DeviceNode folder, DefaultTreeModel model) {
		// The model is stored first because the menu actions and animation threads read treeModel
		// later.
		treeModel = model;
		// An empty cache marks the first call. Every node's image is then preloaded (building the
		// menus on the way) and the mouse listeners are attached; once the cache holds images this
		// block is skipped.
		if (imageCache.isEmpty()) {
			for (final Enumeration en = ((DeviceNode) treeModel.getRoot()).preorderEnumeration(); en.hasMoreElements();)
				initMenus(((DeviceNode) en.nextElement()).label);
			if (getMouseListeners().length == 0)
				addMouseListener(new FloorPlanMouseListener(this));
			addMouseMotionListener(new FloorPlanMotionListener(this));
		}
		background = initMenus(folder.label);
		currentFolder = folder;
		removeAll();
		// Clears the hover so an area of the previous folder is not highlighted over the new one.
		hoveredNode = null;
		final Vector vector = folder.getLeafChildren();
		final Enumeration e = vector.elements();
		int index = 0;
		// Copies the leaf children into an array; paint and iconAt use its order.
		childNodes = new DeviceNode[vector.size()];
		while (e.hasMoreElements())
			childNodes[index++] = (DeviceNode) e.nextElement();
		repaint();
	}

	////////////////////////////////////////////////////////////////////////////
	final void zoomIntoChild(int x, int y) {
		// a click while an animation runs starts no second one
		if (pulsing || zoomingIn)
			return;
		// The first area in getDummyNodes order whose rectangle strictly contains the point wins;
		// a point on an edge misses. After the match, break ensures only one animation starts.
		final Object[] nodes = currentFolder.getDummyNodes();
		for (int i = 0, j = nodes.length; i < j; i++) {
			targetNode = (DeviceNode) nodes[i];
			zoomImage = loadImage(targetNode.label);
			if ((targetNode.thirdIndex < x) && (targetNode.fourthIndex < y)
					&& (x < targetNode.fifthIndex)
					&& (y < targetNode.sixthIndex)) {
				final Thread animation = new Thread(new Runnable() {
					public final void run() {
						// Three phases of 20 ms frames, about 280 ms each. In the first, animStep
						// runs 14 to 1, and drawPoints draws corner marks 42 pixels out that close
						// in to 3. In the second, steps 0 to -13 make the marks blink. In the
						// third, with zoomingIn set, the area's image grows from its rectangle
						// toward full size.
						for (int i = 14; i > 0; i--) {
							animStep = i;
							repaint();
							try {
								Thread.sleep(20L);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						for (int i = 0; i > -14; i--) {
							animStep = i;
							repaint();
							try {
								Thread.sleep(20L);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						// zoomingIn is set before pulsing is cleared, so at no moment are both
						// false, which would let a click start a second animation.
						zoomingIn = true;
						pulsing = false;
						for (int i = 14; i > 0; i--) {
							animStep = i;
							repaint();
							try {
								Thread.sleep(20L);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						// showFolder and the tree calls run on the event dispatch thread, which
						// takes no click until the animation has ended there.
						SwingUtilities.invokeLater(new Runnable() {
							public final void run() {
								// zoomingIn is cleared on the event thread just before the folder
								// switch, so the next paint draws the new folder normally.
								zoomingIn = false;
								showFolder(targetNode, treeModel);
								repaint();
								((UpsManagerFrame) getParent().getParent().getParent()
										.getParent().getParent())
										.selectCombo(targetNode.getPathName());
								((UpsManagerFrame) getParent().getParent().getParent()
										.getParent().getParent()).tree
										.getSelectionModel().setSelectionPath(
												targetNode.getTreePath());
							}
						});
					}
				});
				// pulsing is set before the thread starts, so the next paint and any further click
				// already see the animation.
				pulsing = true;
				animation.start();
				break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	final DeviceNode nodeAt(int x, int y) {
		// Uses the same strict containment test as zoomIntoChild, so the highlighted area is the
		// one a click would zoom into; returns null on an edge or outside all areas.
		final Object[] nodes = currentFolder.getDummyNodes();
		for (int i = 0, j = nodes.length; i < j; i++)
			if (((DeviceNode) nodes[i]).thirdIndex < x
					&& ((DeviceNode) nodes[i]).fourthIndex < y
					&& x < ((DeviceNode) nodes[i]).fifthIndex
					&& y < ((DeviceNode) nodes[i]).sixthIndex)
					return ((DeviceNode) nodes[i]);
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	public final DeviceNode iconAt(int x, int y) {
		// Icons are hit-tested as 40-pixel squares at firstIndex/secondIndex. The scan starts at
		// index 0, which paint draws last, so the icon on top wins. Example: an icon at (100,60)
		// pressed at (115,70) gives a grab offset of (15,10).
		for (int i = 0, j = childNodes.length; i < j; i++) {
			if (childNodes[i].firstIndex < x
					&& childNodes[i].secondIndex < y
					&& x < childNodes[i].firstIndex + 40
					&& y < childNodes[i].secondIndex + 40) {
				grabOffsetX = x - childNodes[i].firstIndex;
				grabOffsetY = y - childNodes[i].secondIndex;
				return childNodes[i];
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	@Override
	public final void move(int x, int y) {
		// This overrides Component.move, so calls on this panel drag the pressed icon instead of
		// relocating the panel. lastX/lastY are stored even when nothing is pressed, because paint
		// uses them as the moving corner of the area rubber band. With a grab offset of (15,10),
		// dragging to (215,170) places the icon at (200,160).
		lastX = x;
		lastY = y;
		if (pressedNode == null)
			return;
		pressedNode.firstIndex = x - grabOffsetX;
		pressedNode.secondIndex = y - grabOffsetY;
		repaint();
		return;
	}

	////////////////////////////////////////////////////////////////////////////
	private Font labelFont = new Font("Dialog", Font.PLAIN, 9);
	private Font defaultFont;

	////////////////////////////////////////////////////////////////////////////
	@Override
	public final void paint(final Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// Keeps the font the Graphics had on first paint, so it can be restored after the 9-point
		// label font.
		if (defaultFont == null)
			defaultFont = g.getFont();
		g.setColor(Color.black);
		// The black fill shows where a background is smaller than the panel.
		g.fillRect(0, 0, getWidth(), getHeight());
		// Both animation modes return early, so icons, the area rubber band and the hover overlay
		// are not drawn during animations.
		if (pulsing) {
			drawPoints(g, this);
			return;
		} else if (zoomingIn) {
			drawZoomImage(g, this);
			return;
		} else {
			g.drawImage(background, 0, 0, this);
			g.setFont(labelFont);
			// Drawn from the last index down, so index 0 ends up on top, matching iconAt's search
			// order.
			for (int i = childNodes.length - 1; i >= 0; i--) {
				// Half the label width minus half the 40-pixel icon, which is how far left the
				// label must shift to be centred under the icon. A 60-pixel label gives 30 - 20 =
				// 10; labels narrower than 40 give a negative value and shift right.
				final int textOffset = (int) (g.getFontMetrics()
						.getStringBounds(
								childNodes[i].getUserObject().toString(), g)
						.getWidth() / 2) - 20;
				g.drawImage(childNodes[i].statusIcon.getImage(),
						childNodes[i].firstIndex, childNodes[i].secondIndex,
						this);
				// The white copy, one pixel down and right of the black one, acts as a shadow so
				// the name stays readable on any background.
				g.setColor(Color.white);
				g.drawString(childNodes[i].getUserObject().toString(),
						childNodes[i].firstIndex + 1 - textOffset,
						childNodes[i].secondIndex + 41);
				g.setColor(Color.black);
				g.drawString(childNodes[i].getUserObject().toString(),
						childNodes[i].firstIndex - textOffset,
						childNodes[i].secondIndex + 40);
				// The selection box is 44 + 2*textOffset wide to span the icon and its label. The
				// bar above the icon has width level/2, so 100 % fills 50 pixels of the 54-pixel
				// white strip with 2 pixels to spare on each side.
				if (selectedNode == childNodes[i]) {
					g.drawRoundRect(childNodes[i].firstIndex - 2 - textOffset,
							childNodes[i].secondIndex - 2, 44 + (textOffset << 1),
							50, 5, 5);
					g.setColor(Color.white);
					g.fillRect(childNodes[i].firstIndex - 9,
							childNodes[i].secondIndex - 17, 54, 12);
					g.setColor(Color.green);
					g.fillRect(childNodes[i].firstIndex - 7,
							childNodes[i].secondIndex - 15,
							childNodes[i].level / 2, 8);
					g.setColor(Color.black);
					g.drawString(childNodes[i].level + " %",
							childNodes[i].firstIndex - 7,
							childNodes[i].secondIndex - 8);
				}
			}
			g.setFont(defaultFont);
		}
		// While dragging, draws the area's own image, or a translucent green box if the image's
		// size is still unknown (-1). It is stretched over the rectangle between the press point
		// and the last mouse position: a press at (50,40) with the mouse at (20,100) gives x 20, y
		// 40, width 30, height 60.
		if (drawingArea) {
			Image areaImage = loadImage(newArea.label);
			areaImage.getWidth(this);
			areaImage.getHeight(this);
			if (areaImage.getWidth(this) == -1 || areaImage.getHeight(this) == -1) {
				g.setColor(new Color(100, 255, 200, 100));
				g.fillRect(Math.min(newArea.thirdIndex, lastX),
						Math.min(newArea.fourthIndex, lastY),
						Math.max(lastX - newArea.thirdIndex, newArea.thirdIndex
								- lastX), Math.max(lastY - newArea.fourthIndex,
								newArea.fourthIndex - lastY));
			} else {
				Graphics2D g2 = (Graphics2D) g;
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				g.drawImage(loadImage(newArea.label), Math.min(newArea.thirdIndex, lastX),
						Math.min(newArea.fourthIndex, lastY),
						Math.max(lastX - newArea.thirdIndex, newArea.thirdIndex
								- lastX), Math.max(lastY - newArea.fourthIndex,
								newArea.fourthIndex - lastY), this);
			}
		}
		// Tints the hovered area by status, checked in the order information, emergency, warning,
		// and otherwise green, so a node with several flags shows the first that applies. It then
		// writes the name in bold on a blue strip at the area's top-left corner.
		if (hoveredNode != null) {
			if (hoveredNode.hasInformation())
				g.setColor(new Color(100, 100, 255, 100));
			else if (hoveredNode.hasEmergency())
				g.setColor(new Color(255, 100, 100, 100));
			else if (hoveredNode.hasWarning())
				g.setColor(new Color(255, 255, 100, 100));
			else
				g.setColor(new Color(100, 255, 100, 100));
			g.fillRect(hoveredNode.thirdIndex, hoveredNode.fourthIndex,
					hoveredNode.fifthIndex - hoveredNode.thirdIndex,
					hoveredNode.sixthIndex - hoveredNode.fourthIndex);
			g.setColor(new Color(0, 0, 255, 100));
			final Font zoomFont = new Font("Dialog", Font.BOLD, 16);
			g.setFont(zoomFont);
			g.fillRect(hoveredNode.thirdIndex, hoveredNode.fourthIndex,
					getFontMetrics(zoomFont).stringWidth(
							hoveredNode.getUserObject().toString()), 20);
			g.setColor(Color.white);
			g.drawString(hoveredNode.getUserObject().toString(),
					hoveredNode.thirdIndex, hoveredNode.fourthIndex + 16);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	private void drawPoints(Graphics g, FloorPlanPanel fp) {
		// Draws corner brackets at the target area's four corners, each a black outline with a
		// white fill, pushed outward by offset.
		g.drawImage(fp.background, 0, 0, fp);
		g.setColor(Color.black);
		int offset = 0;
		// Positive steps push the marks out by animStep*3 pixels, from 42 at step 14 down to 3.
		// Java's remainder keeps the sign, so for steps 0 to -13 the marks are drawn at offset 0
		// only when animStep % 4 is -2 or -3: two frames on and two off.
		if (fp.animStep > 0)
			offset = fp.animStep * 3;
		else if (fp.animStep % 4 > -2)
			return;
		g.setColor(Color.black);
		g.fillRect(fp.targetNode.thirdIndex - 6 - offset,
				fp.targetNode.fourthIndex - 4 - offset, 7, 12);
		g.fillRect(fp.targetNode.thirdIndex - 0 - offset,
				fp.targetNode.fourthIndex - 4 - offset, 5, 7);
		g.fillRect(fp.targetNode.fifthIndex + offset,
				fp.targetNode.sixthIndex - 4 + offset, 7, 12);
		g.fillRect(fp.targetNode.fifthIndex - 4 + offset,
				fp.targetNode.sixthIndex + 1 + offset, 5, 7);
		g.fillRect(fp.targetNode.thirdIndex - 6 - offset,
				fp.targetNode.sixthIndex - 4 + offset, 7, 12);
		g.fillRect(fp.targetNode.thirdIndex - 0 - offset,
				fp.targetNode.sixthIndex + 1 + offset, 5, 7);
		g.fillRect(fp.targetNode.fifthIndex + offset,
				fp.targetNode.fourthIndex - 4 - offset, 7, 12);
		g.fillRect(fp.targetNode.fifthIndex - 4 + offset,
				fp.targetNode.fourthIndex - 4 - offset, 5, 7);
		g.setColor(Color.white);
		g.fillRect(fp.targetNode.thirdIndex - 5 - offset,
				fp.targetNode.fourthIndex - 3 - offset, 5, 10);
		g.fillRect(fp.targetNode.thirdIndex - 1 - offset,
				fp.targetNode.fourthIndex - 3 - offset, 5, 5);
		g.fillRect(fp.targetNode.fifthIndex + 1 + offset,
				fp.targetNode.sixthIndex - 3 + offset, 5, 10);
		g.fillRect(fp.targetNode.fifthIndex - 3 + offset,
				fp.targetNode.sixthIndex + 2 + offset, 5, 5);
		g.fillRect(fp.targetNode.thirdIndex - 5 - offset,
				fp.targetNode.sixthIndex - 3 + offset, 5, 10);
		g.fillRect(fp.targetNode.thirdIndex - 1 - offset,
				fp.targetNode.sixthIndex + 2 + offset, 5, 5);
		g.fillRect(fp.targetNode.fifthIndex + 1 + offset,
				fp.targetNode.fourthIndex - 3 - offset, 5, 10);
		g.fillRect(fp.targetNode.fifthIndex - 3 + offset,
				fp.targetNode.fourthIndex - 3 - offset, 5, 5);
	}

	////////////////////////////////////////////////////////////////////////////
	private void drawZoomImage(Graphics g, FloorPlanPanel fp) {
		Graphics2D g2 = (Graphics2D) g;
		// animStep/20 blends between the zoom image at full size at the origin (step 0) and the
		// area rectangle (step 20). Multiplying before dividing keeps the integer result from
		// truncating to zero: an area at x 200 at step 14 is drawn at x 140, seventy percent of
		// the way there.
		int zoomWidth = fp.zoomImage.getWidth(fp);
		int zoomHeight = fp.zoomImage.getHeight(fp);
		g.drawImage(fp.background, 0, 0, fp);
		g2.drawImage(fp.zoomImage, fp.targetNode.thirdIndex * fp.animStep / 20,
				fp.targetNode.fourthIndex * fp.animStep / 20, zoomWidth
						+ (fp.targetNode.fifthIndex - fp.targetNode.thirdIndex - zoomWidth)
						* fp.animStep / 20, zoomHeight
						+ (fp.targetNode.sixthIndex - fp.targetNode.fourthIndex - zoomHeight)
						* fp.animStep / 20, fp);
		g.setColor(Color.black);
		g.drawRect(fp.targetNode.thirdIndex * fp.animStep / 20,
				fp.targetNode.fourthIndex * fp.animStep / 20, zoomWidth
						+ (fp.targetNode.fifthIndex - fp.targetNode.thirdIndex - zoomWidth)
						* fp.animStep / 20, zoomHeight
						+ (fp.targetNode.sixthIndex - fp.targetNode.fourthIndex - zoomHeight)
						* fp.animStep / 20);
		g.setColor(Color.white);
		g.drawRect(fp.targetNode.thirdIndex * fp.animStep / 20 - 1,
				fp.targetNode.fourthIndex * fp.animStep / 20 - 1, zoomWidth
						+ (fp.targetNode.fifthIndex - fp.targetNode.thirdIndex - zoomWidth)
						* fp.animStep / 20 + 2, zoomHeight
						+ (fp.targetNode.sixthIndex - fp.targetNode.fourthIndex - zoomHeight)
						* fp.animStep / 20 + 2);
		// Puts the target's name on a blue strip at the moving top-left corner, as the hover
		// overlay does.
		g.setColor(new Color(0, 0, 255, 100));
		final Font zoomFont = new Font("Dialog", Font.BOLD, 16);
		g.setFont(zoomFont);
		g.fillRect(fp.targetNode.thirdIndex * fp.animStep / 20,
				fp.targetNode.fourthIndex * fp.animStep / 20, g
						.getFontMetrics().stringWidth(
								fp.targetNode.getUserObject().toString()), 20);
		g.setColor(Color.white);
		g.drawString(fp.targetNode.getUserObject().toString(),
				fp.targetNode.thirdIndex * fp.animStep / 20,
				fp.targetNode.fourthIndex * fp.animStep / 20 + 16);
	}

	/**
	 * Inserts a node into treeModel and redisplays. If currentFolder isDummy, the node goes first
	 * among its children. Otherwise it goes into the current folder's parent at the folder's own
	 * index, which places it just before the folder. With no folder shown, it is appended after
	 * the root's last child.
	 */
	public final void addNode(DeviceNode ups) {
		int index;
		DeviceNode parentNode = null;
		if (currentFolder != null) {
			if (currentFolder.isDummy()) {
				index = 0;
				parentNode = currentFolder;
			} else {
				parentNode = (DeviceNode) currentFolder.getParent();
				index = parentNode == null ? 0 : parentNode.getIndex(currentFolder);
			}
			// A folder without a parent is the root, so the node is added to the root instead, first
			// among its children.
			if (parentNode == null)
				parentNode = (DeviceNode) treeModel.getRoot();
		} else {
			parentNode = (DeviceNode) treeModel.getRoot();
			index = treeModel.getChildCount(parentNode);
		}
		// DefaultTreeModel.insertNodeInto fires the insertion event, so any tree view built on the
		// model updates.
		treeModel.insertNodeInto(ups, parentNode, index);
		// with no folder current, the root that took the node is shown
		showFolder(currentFolder != null ? currentFolder : parentNode, treeModel);
	}
}
