package PrilaLia;

import java.io.InputStream;

/*
*           LEVEL DATA CLASS
*-------------------------------
*   
*          ---==|MAIN|==---
*        -Holds all level data
*
*      -Sprites, tiles, enemy's
*            -map loader
*           -enemy updater
*             -collisions
*/
public class LevelData {
    
    //sprite row count, enemy slot count & active sprite slot count
    int spriteSlots = 32;
    int slotCount = 4;
    int activeSlots = 16;
    
    //size of platform array (contains platform coordinates in x)
    int platformCount = 64;
    
    //size of tile map
    int tileCount = 256;
    
    //map header: tile count (two bytes) and start position
    protected byte header[] = new byte[3];   
 
    //sprite row data read from the map file
    protected byte spriteRows[][] = new byte[spriteSlots][4];
    
    //collected data for tile map
    protected byte tiles[][] = new byte[tileCount][3];
    
    //enemy's and active enemy sprites
    protected byte enemies[][] = new byte[slotCount][5]; 
    /**
     * Each row is {state, x, y}. State 0 marks a free slot, 20 a new spawn, and -2 a finished
     * sprite. Only 0 is reused by updateEnemies.
     */
    protected int activeSprites[][] = new int[activeSlots][3];
    protected byte enemyTimers[][] = new byte[slotCount][2]; 
    
    //collected data for platform tiles
    protected int platforms[][] = new int[platformCount][4];
    
    //checkpoint flag columns per level, -1 for none
    protected int checkpoints[][] =
    {{1, 25, 48, 73, 104, 139, -1, -1},
    {1, 25, 51, 73, 101, 137, 172, -1},
    {1, 46, 85, 132, -1, -1, -1, -1},
    {1, 32, 67, 87, 117, -1, -1, -1},
    {1, 46, 79, 110, 158, -1, -1, -1},
    {1, 22, 48, 68, 91, 122, 147, 185},
    {1, 27, 69, 86, 114, 144, -1, -1},
    {1, 54, 76, 107, 130, 172, 185, 211},
    {1, 20, 70, 91, 133, 172, 189, -1}};
    
    //ice sea zones {level, first column, last column, sign}, handed in by PenguinCanvas
    protected int zones[][];
    
    //yellow cards allowed per level
    protected byte cardsAllowed[] = {5, 5, 6, 7, 8, 9, 10, 10, 10};
    
    //yellow cards used
    protected byte cardsUsed = 0;
    
    protected int animTable[][] = 
    {{4, 95, 100},{6, 81, 91},{7, 19, 26},{7, 36, 43},{7, 91, 98},
    {7, 126, 133},{8, 141, 155},{9, 49, 60}};
    
    //levels ground tile level
    protected int groundLevel = 96;
    
    //size of tile map and current level
    int mapSize = 0;
    int currentLevel = 1;
    
    //highest level offered in the settings
    int maxLevel = 0;
    
    //drift of a floe or a board, and its start value read from the map header
    int drift = 0;
    int startDrift = 0;
    
    //race clock
    int raceTime = 0;
    
    //players last level
    int lastLevel = 1;
    
    //current scroll position for X and Y coordinates
    protected int scrollX = 0;
    protected int scrollY = 0;
    
    protected int moveCount = 0;
    
    //red card: the penguin is out
    protected boolean redCard = false;
    
    //map end reached
    protected boolean reachedEnd = false;
    
    //map end of the last level reached
    protected boolean lastTrackDone = false;
    
    //yellow card: a fault, back to the last checkpoint
    protected boolean yellowCard = false;


    //all variables defaulted and loads level
    public void reset() {
        // The -1 fill matters because loadLevel overwrites only the first mapSize rows. Rows past
        // the new map then match no tile type.
        for (int i = 0; i < tileCount; i++) {
            tiles[i][0] = -1;
            tiles[i][1] = -1;
            tiles[i][2] = -1;
        }
        
        drift = 0;
        startDrift = 0;
        scrollX = 0;
        scrollY = 0;
        moveCount = 0;
        redCard = false;
        yellowCard = false;
        lastTrackDone = false;
        reachedEnd = false;
        System.gc(); //Garbage collection
        loadLevel(currentLevel);
        
        raceTime = 0;
        cardsUsed = 0;
        lastLevel = currentLevel;        

    }
    
    //loads game and tilemap data
    public void loadLevel(int n) {
        int platform = 0;
        String url = "/map/"+n+".map";
        try {
            // The file is read in order: 3 header bytes, 32 sprite rows of 4 bytes, mapSize tiles
            // of 3 bytes, then 4 enemies of 5 bytes. mapSize is header[0]*128 + header[1], so
            // bytes 1 and 10 give 138 tiles. It must not exceed 256. Any exception, including a
            // missing file, is swallowed and loading stops there.
            InputStream In = getClass().getResourceAsStream(url);
            
            //initialize from file
            In.read(header);
            
            //define tilemap size
            mapSize = header[1] + header[0]*128;
            
            //drift and its start value
            drift = header[2];
            startDrift = header[2];
            
            //start with no platforms
             for (int p = 0; p <  platformCount; p++){
                 platforms[p][0] = 0;
                 platforms[p][1] = 0;
                 platforms[p][2] = 0;
                 platforms[p][3] = 0;
             }
            
            //load Spite groups
            for (int i = 0; i < spriteSlots; i++) {
                In.read(spriteRows[i]);
            }
            
            //read in tiles
            for (int i = 0; i < mapSize; i++) {
                    In.read(tiles[i]);
                    
                    //tiles of type 3 or 4 collected into the platform array
                    if(platform<platformCount && (tiles[i][1] == 3 || tiles[i][1] == 4)){
                        // A platform row is {type, tile byte 2, x, 96}, where x is the tile index
                        // times 16, so tile 5 gives 80. Only the first 64 such tiles are kept.
                        platforms[platform][0] = tiles[i][1];
                        platforms[platform][1] = tiles[i][2];
                        platforms[platform][2] = i*16;
                        platforms[platform][3] = 96;
                        platform++;                        
                    }
            }
            
            //load enemy data
            for (int j = 0; j < slotCount; j++) {
                In.read(enemies[j]);
                enemyTimers[j][0] = enemies[j][4];
                enemyTimers[j][1] = 99;
            }
            
            //clear active sprites
            for(int i = 0; i < activeSlots; i++){
                activeSprites[i][0] = 0;
                activeSprites[i][1] = 0;
                activeSprites[i][2] = 0;
            }
            
            In.close();
        } catch (Exception e) {
        }
        
    }
    
    //reloads level on death
    public void restart(){
        if(currentLevel<9){
            currentLevel++;
        }
        //loads level or prep level after death
        reset();
    }
    
    
    //enemy placement updater
    public void updateEnemies(){
        
        //cycles enemy's obtaining enemy location and adding to active sprites
        for(int i=0; i<slotCount; i++){
            
            // A -1 in the first byte marks an unused enemy slot.
            if(enemies[i][0]!=-1){
                //if # of ticks not yet reached
                if(enemyTimers[i][1]!=99){
                    // The countdown runs for enemies[i][4] calls, one more call restarts the tick
                    // counter, and the third tick spawns. With a delay of 3, the first spawn comes
                    // on the 7th call and then every 7 calls.
                    if(enemyTimers[i][1]<2){
                        enemyTimers[i][1]++;
                    } else {
                        // If all 16 slots are busy, this spawn is dropped and the cycle restarts
                        // anyway.
                        enemyTimers[i][1] = 99;
                        //Cycle active enemy sprite slots(all if necessary)
                        for(int j=0; j<activeSlots; j++){
                            //if sprite slot empty - place enemy into slot
                            if(activeSprites[j][0] == 0){
                                activeSprites[j][0] = 20;
                                // The tile index is high*128 + low, times 16 pixels, so bytes 1
                                // and 5 give tile 133 and x 2128.
                                activeSprites[j][1] = (enemies[i][2]*128+enemies[i][1])*16;
                                activeSprites[j][2] = enemies[i][3]*8;
                                //move onto next enemy
                                break;
                            }
                        }
                    }
                    
                    //waiting: count down, then restart the tick counter
                } else {
                    if(enemyTimers[i][0]>0){
                        enemyTimers[i][0]--;
                    } else {
                        enemyTimers[i][1] = 0;
                        enemyTimers[i][0] = enemies[i][4];
                    }
                }
            }
        }
        
    }
    
    //animates/updates sprites - also checks collisions
    public void updateSprites(){
        
        int start = 0;
        
        //moves active sprites, state 1 sprites are set to -2
        for(int i=start; i<activeSlots; i++){
            
            // States 20 down to 2 move the sprite 8 pixels left, but only while x is above 10.
            // States 4, 3 and 2 also drop it 8 pixels each, and state 1 becomes -2.
            if(activeSprites[i][0]!=0){
                if(activeSprites[i][0]>1){
                    if(activeSprites[i][0]>4){
                        activeSprites[i][0]--;
                        if(activeSprites[i][1]>10){
                            activeSprites[i][1] = activeSprites[i][1]-8;
                        }
                    //later states also fall down
                    } else {
                        activeSprites[i][0]--;
                        if(activeSprites[i][1]>10){
                            activeSprites[i][1] = activeSprites[i][1]-8;
                        }
                        activeSprites[i][2] += 8;
                    }
                    
                } else if(activeSprites[i][0]>0) {
                    activeSprites[i][0] = -2;
                }
            }
        }
        
        //passes active sprites for collision detection
        checkCollisions();
    }
    
    //checks active sprites against the ground and tiles
    public void checkCollisions(){
        
        for(int i = 0; i<activeSlots; i++){
            
            //gets sprites location on map
            int x = activeSprites[i][1];
            // Tile lookups need x below 4096, which is 256 tiles of 16 pixels. For x under 15,
            // (x-15)/16 truncates toward zero, so x 11 reads tile 0.
            int y = activeSprites[i][2];
            
            //if not a state 1 sprite check collisions
            if(activeSprites[i][0]>1){
                
                //if off map, set to -2
                if(activeSprites[i][2]>=(groundLevel-5)){
                    activeSprites[i][0] = -2;
                    //TEST IF LANDED on MAP
                } else if(tiles[x/16][1]==2){
                    // Type 2 under x ends the sprite below y 80. Types 1 and 0 are read 15 pixels
                    // to the left and end it below y 83 or above y 77.
                    if(y>(groundLevel-16)){
                        activeSprites[i][0] = -2;
                    }
                } else if(tiles[(x-15)/16][1]==1){
                    if(y>(groundLevel-13)){
                        activeSprites[i][0] = -2;
                    }
                } else if(tiles[(x-15)/16][1]==0){
                    if(y<(groundLevel-19)){
                        activeSprites[i][0] = -2;
                    }
                }
            }
        }
        
    }    
 
}
