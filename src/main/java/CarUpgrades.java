/*
 * Keeps the state of a car upgrade screen: slot 0 chooses one of six cars, all drawn from one
 * shared sheet under a palette per car, and slots 1 to 3 hold parts whose levels start at 1, with
 * level 0 meaning empty. select stores the choice and loads the car sheet needed to preview it.
 * getUpgradeCost and buySelected price the choice and apply it. The draw methods render the car
 * with its parts, the selected item and a value bar. loadParts must run before drawing, since it
 * loads both sheets and, through loadCar, sets totalCost.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarUpgrades {
	
	static SpriteSheet carSheet;
	static SpriteSheet partsSheet;
	
	static final String[] carPaletteFiles = {"/bs_car_red.plt","/bs_car_blue.plt","/bs_car_green.plt","/bs_car_gold.plt","/bs_car_pink.plt","/bs_car_silver.plt"};
	/**
	 * Palette id for each car index; loadCar applies it to the shared car image.
	 */
	static final int [] carImageIds = {13,9,11,10,12,14};
	/**
	 * Index of the car whose sheet is in carSheet; -1 makes the next loadCar reload.
	 */
	static int loadedCar = -1;
	static int totalCost;
 
	private static int selectedIndex;	//flat index of the selected part in the parts sheet
	private static boolean emptySlot;
	private static boolean carSlotSelected;
	
	private static int selectedSlot;
	private static int selectedItem;
	
	static int[] frameIds = {169,172,170,173};
	
	static int  [] carCosts = {100,100,100,100,100,100};
	
	static int  [] lowCosts = {500,500, 500, 500};
	static int [] midCosts = {1000, 1000, 1000};
	static int [] highCosts = {2000, 2000 };
	
	/**
	 * Prices per slot, indexed by level-1 for part slots and by car index for slot 0; the array
	 * lengths also give each slot's number of levels, which flatIndex uses to number sprites.
	 */
	static int [][] itemCosts = {carCosts,midCosts,lowCosts,highCosts};
	/**
	 * Value of a slot when anything is installed there, whatever the level; index 0 is the car and
	 * counts for nothing.
	 */
	static int [] levelValues = {0,20,30,40};
	
	/**
	 * For part slots, bit level-1 is set once that level is bought; for slot 0, buySelected stores
	 * a car index rather than bits.
	 */
	static int [] ownedMasks = new int [itemCosts.length];
	/**
	 * Level installed per slot, 0 for empty; entry 0 is the index of the current car.
	 */
	static int [] installedLevels = new int [itemCosts.length];
	
	static void loadCar(int id){
		// The sheet is only rebuilt when the car changes, and the old one is dropped and collected
		// first to keep memory low.
		if(loadedCar!=id){
			carSheet=null;
			System.gc();
			
			carSheet = new SpriteSheet();
			Image sheet = Renderer.loadImage("/bs_car.img", Renderer.getPalette(carImageIds[id]));
			carSheet.addImage(0, sheet);
			DataInputStream din = new DataInputStream(Viewport.resources.getResourceAsStream("/bs_car.dat"));
			carSheet.load(din);
			loadedCar = id;
			sheet = null;
			System.gc();
		}
			
		// totalCost is the full scale of the value bar, here 0+20+30+40 = 90; drawPriceBar divides
		// by it, so that method needs a prior call.
		totalCost=0;
		for(int i=0;i<levelValues.length;i++){
			totalCost+=levelValues[i];
		}
	}
	
	static void loadParts(){
		loadCar(installedLevels[0]);

		Image sheet = Renderer.createImage("/bs_parts.png");
		partsSheet = new SpriteSheet();
		partsSheet.addImage(0, sheet);
		DataInputStream din = new DataInputStream(Viewport.resources.getResourceAsStream("/bs_parts.dat"));
		partsSheet.load(din);
	}

	/**
	 * Returns a price, -1 when the selection is already owned and only needs installing, or -2 for
	 * the empty choice. For slot 2, level 3, with bit 2 of its mask set the result is -1; with
	 * that bit clear it is lowCosts[2] = 500.
	 */
	static int getUpgradeCost(){
		int cost = 0;
		
		if(carSlotSelected){
			// Only the current car counts as owned; any other car is priced again.
			if(installedLevels[0]==selectedItem){
				cost=-1;	//install
			}else{
				cost=itemCosts[0][selectedItem];
			}
		}else{
			if(emptySlot){
				cost=-2;
			}else{

				if( (ownedMasks[selectedSlot] & (1<<(selectedItem-1))) !=0){
					cost=-1;	//install
				}else{
					cost=itemCosts[selectedSlot][selectedItem-1];
				}
			}
		}
		
		return cost;
	}
	
	static void buySelected(){
		
		if(selectedSlot==0){
			// Buying a car installs it at once, and ownedMasks[0] holds its index, not bits.
			ownedMasks[0] = installedLevels[0] = selectedItem;
		}else{
			ownedMasks[selectedSlot] |= (1<<(selectedItem-1));
			setSlotInstalled(true);
		}

	}
	
	static void setSlotInstalled(boolean install){
		if(install){
			installedLevels[selectedSlot]=selectedItem;
		}else{
			installedLevels[selectedSlot]=0;
		}
	}
	
	/**
	 * Adds the item counts of slots 1 to slot-1, then the level offset. Slot 3, level 2 gives
	 * 3+4+1 = 8. Level 0 yields one less than the slot's first entry.
	 */
	private static int flatIndex(int slot, int level){

		int index = 0;
		
		for(int i=1;i<slot;i++){
			index += itemCosts[i].length;
		}
		index+=level-1;
		
		return index;
	}
	
	static void select(int slot, int level){
		// Flags are reset so that exactly one of carSlotSelected, emptySlot or a valid
		// selectedIndex describes the new choice.
		emptySlot = false;
		carSlotSelected = false;
		selectedIndex=-1;
		selectedSlot = slot;
		selectedItem = level;

		int id = installedLevels[0];
		
		if(slot==0){
			carSlotSelected=true;
			// A car choice previews that car; otherwise the installed car stays loaded.
			id=level;
		}else{
			if(level==0){
				emptySlot=true;
			}else{
				selectedIndex = flatIndex(selectedSlot,selectedItem);
			}
		}
		
		loadCar(id);
	}
	
	
	
	static void drawPriceBar(Graphics g, int x, int y){

		int current = 0;
		int hidden = 0;

		for(int i=1;i<installedLevels.length;i++){
			if(installedLevels[i]!=0){
				current+=levelValues[i];
			}
			
			// current sums the installed slots; hidden is the value if the selection were applied.
			// When the empty choice is shown over an installed part, this subtraction cancels the
			// addition below, so that slot counts 0. A non-empty choice always counts.
			if(selectedSlot==i && selectedItem==0 && installedLevels[i]!=0){
				hidden-=levelValues[i];
			}
			
			
			if(selectedSlot==i && selectedItem != 0){
				hidden+=levelValues[i];
			}else{
				if(installedLevels[i]!=0){
					hidden+=levelValues[i];
				}
			}

		}
			
		int w = Renderer.screenWidth/16;		
		// The bar is a quarter of the screen high: with a height of 320, h = 80, and slots 1 and 3
		// installed give current 60 and barH = 80*60/90 = 53.
		int h = Renderer.screenHeight*10/40;
		
		int barH = h*current/totalCost;
		int priceH = h*hidden/totalCost;
		
		y-=Renderer.lineHeight;
		
		Renderer.drawText(g, Renderer.texts[21], x, y );
		
		y-=Renderer.lineHeight/2;
		
		g.setColor(0);
		g.fillRect(x, y-h, w, h);
		
		g.setColor(0xEEFF00);
		g.fillRect(x, y-barH, w, barH);
		
		g.setColor(0);
		g.drawRect(x, y-h, w, h);
		
		g.setColor(0xFF0000);
		// The red line marks how far the bar would reach after the selection.
		g.drawLine(x, y-priceH, x+w, y-priceH);
		
		
	}


	
	static void drawItems(Graphics g, int x, int y ){
		
		// Shifts x and y so the car body, frame 1, is centred on the given point; the parts use
		// the same origin so they line up.
		int w=carSheet.getWidth(1)/2+carSheet.getOffsetX(0,1, false);
		int h=carSheet.getHeight(1)/2+carSheet.getOffsetY(0,1);
		x-=w;
		y-=h;
		
		carSheet.draw(g, 1, x,y, false);

		for(int i=1;i<installedLevels.length;i++){
			// Part sprites in the car sheet start at frame 2: slot 1 level 1 is frame 2, and slot
			// 3 level 2 is frame 10.
			int id = flatIndex(i, installedLevels[i])+2;
		
			// The selected slot shows the chosen level instead of the installed one, and shows
			// nothing while the empty choice is selected.
			if(i==selectedSlot || installedLevels[i]!=0){
				if(i!=selectedSlot || selectedItem!=0){
					if(i==selectedSlot){
						id = flatIndex(i, selectedItem)+2;
					}
					carSheet.draw(g, id, x,y, false);
				}
			}
		}
	}
	
	
	/**
	 * Draws a sprite centred on x and y by subtracting its offset and half its size.
	 */
	private static void drawSprite(Graphics g, SpriteSheet sheet, int id, int x, int y){

		int dw = sheet.getOffsetX(0, id, false)+sheet.getWidth(id)/2;
		int dh = sheet.getOffsetY(0, id)+sheet.getHeight(id)/2;
		
		sheet.draw(g, id, x-dw , y-dh, false);
		
	}

	static void drawSelection(Graphics g, int x, int y) {

		// Parts-sheet frames 1 to 3 are backgrounds: 3 marks what is installed, 2 what is owned
		// and 1 what is for sale. The empty choice shows the slot's first-level icon (icons start
		// at frame 4) under frame 0.
		if(emptySlot){				
			if(installedLevels[selectedSlot]==0){
				drawSprite(g,partsSheet, 3, x, y);
			}else{
				drawSprite(g,partsSheet, 2, x, y);
			}

			drawSprite(g,partsSheet,flatIndex(selectedSlot, 1) + 4, x, y);	
			drawSprite(g,partsSheet,0, x, y);	
			
		}else{
			
			if(carSlotSelected){
				if(installedLevels[selectedSlot]==selectedItem){
					drawSprite(g,partsSheet,3, x, y);	
				}else{
					drawSprite(g,partsSheet,1, x, y);	
				}
				
				drawSprite(g, carSheet, 0, x, y);
			}else{
				
				if(installedLevels[selectedSlot]==selectedItem){
					drawSprite(g,partsSheet,3, x, y);	
				}else if( (ownedMasks[selectedSlot] & (1<<(selectedItem-1))) != 0){
					drawSprite(g,partsSheet,2, x, y);	
				}else{
					drawSprite(g,partsSheet,1, x, y);	
				}
				
				drawSprite(g,partsSheet,4+selectedIndex, x, y);
			}
		}
		
	}
	
	static void unload(){
		
		carSheet=null;
		partsSheet=null;
		// Resetting loadedCar makes the next loadCar rebuild the sheet.
		loadedCar=-1;
		System.gc();
		
	}

	/**
	 * Clears purchases only; the loaded sheets and the current selection stay.
	 */
	static void  resetAll() {
		for(int i=0;i<ownedMasks.length;i++){
			ownedMasks[i]=0;
		}
		for(int i=0;i<installedLevels.length;i++){
			installedLevels[i]=0;
		}
		
		
	}

	/**
	 * Same sum as current in drawPriceBar: the value of the installed parts, without the car.
	 */
	static int getInstalledValue(){
		int val=0;

		for (int i = 1; i < installedLevels.length; i++) {
			if(installedLevels[i]!=0){
				val+=levelValues[i];
			}
		}
		return val;
	}
	
}
