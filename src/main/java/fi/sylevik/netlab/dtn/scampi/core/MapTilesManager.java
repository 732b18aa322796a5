package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.core.events.MapTilesForNeighborEvent;
import fi.sylevik.netlab.dtn.scampi.locationservices.Location;
import fi.sylevik.netlab.net.Util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MapTilesManager {

    public static class MapTileData{
      public double centerLat = -1;
      public double centerLon = -1;
      public double deltaLat = -1;
      public double deltaLon = -1;
      public byte[] payload = null;
    }

    private static final String MAP_RESOURCES_FILE = "map_resources.txt";
    private static final String MAP_RESOURCE_TEMP_FILE = "map_resources.tmp";
    private HashMap<MapTileCoordinates, String> available_maptile_resources;
    private Core core;

    private class UpdatedLocationEventHandler implements Runnable{
      private static final double central_map_area_coeff = 5.0 / 7.0;
      private Location new_location = null;
      private Location current_location = null;
      private HashMap<MapTileCoordinates, String> resources = null;
      private MapTileCoordinates current_coords = null;

      private int neighborsToQuery = 0;  // Number of neighbors asked for a map tile
      private long MAP_TRANSFER_TIMEOUT = 5000; // (ms) Wait map transfer from a new neighbor for this long

      public UpdatedLocationEventHandler(Location updated_location, Location current_location,
                              HashMap<MapTileCoordinates, String> resources,
                              MapTileCoordinates current_coord){
        this.new_location = updated_location;
        this.current_location = current_location;
        this.resources = resources;
        this.current_coords = current_coord;
        this.neighborsToQuery = 0;
      }

      @Override
      public void run() {
        if((current_location !=null) && (resources!=null))
        {
          Util.log_debug("Handling UpdatedLocationEvent", this);

          MapTileCoordinates new_map_tile = null;

          if (current_coords != null){
            Util.log_debug("Map tile currently available", this);
            double fromCurrentLat = calculateOneDimensionDistance(this.new_location.getLat(), this.current_coords.centerLat);
            double fromCurrentLon = calculateOneDimensionDistance(this.new_location.getLon(), this.current_coords.centerLon);

            // We're still within current map tile borders
            if ( (fromCurrentLat <= central_map_area_coeff * this.current_coords.deltaLat / 2) &&
                 (fromCurrentLon <= central_map_area_coeff * this.current_coords.deltaLon / 2) ){
              Util.log_debug("We're still within the current map tile", this);
              return;
            }           

            // Check to see if any of the available local maps match our location
            // A not null entry for potential map tile indicates a new map tile file is available locally
            double fromCurrent = calculateTaxicabDistance(this.new_location.getLat(), this.new_location.getLon(), this.current_coords.centerLat, this.current_coords.centerLon);
            MapTileCoordinates potential_map_tile = getPotentialMapTile(fromCurrent);
            Util.log_debug("Fitting to potential map tile returns: " + potential_map_tile, this);

            boolean best_fit_found = false;
            double[] potential_distance = new double[2];
            potential_distance[0] = -1;
            potential_distance[1] = -1;

            if (potential_map_tile != null){
              // Check to see if the new location is within the bounds of a suitable map tile
              best_fit_found = verifyBestFit(potential_map_tile, potential_distance);
              if (best_fit_found){
                new_map_tile = potential_map_tile;
              }
            }

            // We're not within the core of a potential map tile. Ask neighbors for it
            if ((potential_map_tile == null) || ((potential_map_tile != null) && !best_fit_found)){
              Util.log_debug("Potential map is not within the core of our location. Querying neighbors", this);
              new_map_tile = queryNeighborsForMapTile();

              // Ask the server if no one around has it
              if (new_map_tile == null){
                Util.log_debug("There are no neighbors available. Contacting map server", this);
                new_map_tile = fetchMapTileFromServer(this.new_location.getLat(), this.new_location.getLon());
                Util.log_debug("fetchMapTileFromServer returns: " + new_map_tile, this);

                // No new tile: keep the current one if we're still within its bounds
                if (new_map_tile == null){

                  if ( (fromCurrentLat <= this.current_coords.deltaLat / 2) &&
                       (fromCurrentLon <= this.current_coords.deltaLon / 2) ){
                    return;
                  }

                  if ( (potential_map_tile != null) &&
                       (potential_distance[0] <= potential_map_tile.deltaLat / 2) &&
                       (potential_distance[1] <= potential_map_tile.deltaLon / 2) ){
                    new_map_tile = potential_map_tile;
                  }
                }
                else{
                  // We have just received a new map tile from the server. Update local metadata
                  updateMapResourcesFile(resources);
                }
              }
            }            
          }
          else{
            Util.log_debug("No map tile currently available", this);

            // We have no map tile available. First check to see if we have a fitting one on the local medium
            double fromCurrent = Double.MAX_VALUE;
            MapTileCoordinates potential_map_tile = getPotentialMapTile(fromCurrent);

            // We have a potentially fitting map tile on the local resources
            if (potential_map_tile != null){

              Util.log_debug("Possibly fitting map tile from the local cache. lat=" + this.new_location.getLat() + " lon=" + this.new_location.getLon(), this);

              double[] potential_distance = new double[2];
              potential_distance[0] = -1;
              potential_distance[1] = -1;

              // Check to see if the new location is within the bounds of a suitable map tile
              if (verifyBestFit(potential_map_tile, potential_distance)){
                Util.log_debug("Local map tile within the core of our current location", this);
                new_map_tile = potential_map_tile;
              }
              else{
                Util.log_debug("Potential map is not within the core of our location. Querying neighbors", this);
                // Ask our neighbors if they have a map that might fit to our location
                new_map_tile = queryNeighborsForMapTile();

                if (new_map_tile == null){
                  Util.log_debug("There are no neighbors available. Contacting map server", this);
                  // Finally, ask the server if none of the previous attemps worked
                  new_map_tile = fetchMapTileFromServer(this.new_location.getLat(), this.new_location.getLon());
                  Util.log_debug("fetchMapTileFromServer returns: " + new_map_tile, this);
                  if (new_map_tile == null){

                    if ( (potential_distance[0] != -1) && (potential_distance[1] != -1) && 
                         (potential_distance[0] <= potential_map_tile.deltaLat / 2) &&
                         (potential_distance[1] <= potential_map_tile.deltaLon / 2) ){
                      new_map_tile = potential_map_tile;
                    }
                  }
                  else{
                    // We have just received a new map tile from the server. Update local metadata
                    updateMapResourcesFile(resources);
                  }
                }
              }
            }
            else{
              Util.log_debug("Potential map is not within the core of our location. Querying neighbors", this);
              // Ask our neighbors if they have a map that might fit to our location
              new_map_tile = queryNeighborsForMapTile();

              if (new_map_tile == null){
                Util.log_debug("No neighbors having map tile. Contacting server", this);
                // Ask the server if no one around has the tile
                new_map_tile = fetchMapTileFromServer(this.new_location.getLat(), this.new_location.getLon());
                if (new_map_tile != null){
                  // We have just received a new map tile from the server. Update local metadata
                  updateMapResourcesFile(resources);
                }
                Util.log_debug("fetchMapTileFromServer returns: " + new_map_tile, this);
              }
            }
          }

          // Is there a new map tile to be announced to applications?
          if (new_map_tile != null){
            // Update the current map tile file and coordinates
            current_maptile_coordinates = new_map_tile;
            current_maptile_filename = tilesRootDir + "/" + resources.get(new_map_tile);
            Util.log_debug("Updating current maptile file path to: " + current_maptile_filename, this);
            core.announceToMapTileSeekers(current_maptile_filename);
          }
        }
        else{
          Util.log_debug("No current location, or map tile resources available", this);
        }
      }

      private MapTileCoordinates queryNeighborsForMapTile() {
        MapTileCoordinates new_map_tile = null;
        int neighbors = core.askSCAMPINeighborForMapTile();
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0L;


        neighborsToQuery = neighbors;
        Util.log_debug("Querying " + neighborsToQuery + " neighbors around for map tile", this);

        // Wait for a map transfer to happen, or timeout is reached

        boolean filelist_empty;
        if (neighbors > 0){
          filelist_empty = false;
        }
        else{
          // No neighbors to query
          filelist_empty = true;
        }

        while(!filelist_empty){

          try{
            Thread.sleep(500);

            if (new_tile_arrived){
              new_tile_arrived = false;
              Util.log_debug("Map tile received from neighbor processing", this);
              resources = getResourcesHashMap();
              new_map_tile = getPotentialMapTile(Double.MAX_VALUE);
              filelist_empty = true;
              continue;
            }

            // There's still timeout, and we are missing map transfers
            elapsedTime = System.currentTimeMillis() - startTime;
            Util.log_debug("Waiting for map transfer; elapsed time=" + elapsedTime, this);
          }catch(InterruptedException i){ }

          filelist_empty = true;

          // We still miss some map transfers
          if ( (neighborsToQuery > 0) && (elapsedTime <= MAP_TRANSFER_TIMEOUT)){
            filelist_empty = false;
          }
        }
        return new_map_tile;
      }

      private boolean verifyBestFit(MapTileCoordinates potential_map_tile, double[] distances) {
        boolean best_fit_found = false;

        if (distances.length == 2){
          // distances[0] = the latitude difference between the potential tile center and new location
          distances[0] = calculateOneDimensionDistance(this.new_location.getLat(), potential_map_tile.centerLat);
          // distances[1] = the longitude difference between the potential tile center and new location
          distances[1] = calculateOneDimensionDistance(this.new_location.getLon(), potential_map_tile.centerLon);

          // Check to see if the new location is within the bounds of a suitable map tile
          Util.log_debug("For potential map tile; latDist=" + distances[0] + " lonDist=" + distances[1], this);
          Util.log_debug("Boundary distance; lat=" + (potential_map_tile.deltaLat / 2 * central_map_area_coeff) + " lon=" + (potential_map_tile.deltaLon / 2 * central_map_area_coeff), this);
          if ( (distances[0] <= potential_map_tile.deltaLat * central_map_area_coeff / 2) &&
               (distances[1] <= potential_map_tile.deltaLon * central_map_area_coeff / 2) ){
            best_fit_found = true;
            Util.log_debug("Potential map tile is within the core of our current location", this);
          }
        }

          return best_fit_found;
      }

      private double calculateTaxicabDistance(double lat1, double lon1, double lat2, double lon2){
        return Math.abs(lat2 - lat1) + Math.abs(lon1 - lon2);
      }

      private MapTileCoordinates getPotentialMapTile(double fromCurrent) {
        double min_distance = Double.MAX_VALUE;
        MapTileCoordinates potential_map_tile = null;
        for (MapTileCoordinates map_data : resources.keySet()){
          double fromOther = calculateTaxicabDistance(this.new_location.getLat(), this.new_location.getLon(), map_data.centerLat, map_data.centerLon);
          if (fromOther < min_distance){
            min_distance = fromOther;
            potential_map_tile = map_data;
          }
        }

        if (min_distance < fromCurrent){
          // We have a potentially fitting map tile on the local resources
          return potential_map_tile;
        }        
        return null;
      }

      private MapTileCoordinates fetchMapTileFromServer(double lat, double lon) {
        MapTileCoordinates coordinates = null;

        try {
          Util.log_debug("Contacting map tile server", this);
          URL serverAddress = new URL(server_address + "?lat=" + URLEncoder.encode(String.valueOf(lat), "UTF-8") + "&lon=" + URLEncoder.encode(String.valueOf(lon), "UTF-8"));

          HttpURLConnection connection = (HttpURLConnection)serverAddress.openConnection();
          connection.setRequestMethod("POST");
          connection.setConnectTimeout(10000);
          connection.connect();

          InputStream raw_response = connection.getInputStream();
          InputStream response = new BufferedInputStream(raw_response);

          if (connection.getResponseCode() != 200){
            Util.log_error("Error downloading map tile from the server. Response code: " + connection.getResponseCode(), this);
          }
          else{
            // Parse map tile file name from the response header
            String raw = connection.getHeaderField("Content-Disposition");
            if ((raw != null) && (raw.indexOf("=") != -1)){

              String filename = raw.split("=",2)[1];

              // Read file contents and create a file object
              int content_length = connection.getContentLength();
              byte[] data = new byte[content_length];

              int bytesRead = 0;
              int offset = 0;

              while (offset < content_length) {
                bytesRead = response.read(data, offset, data.length - offset);
                if (bytesRead == -1){
                  break;
                }
                offset += bytesRead;
              }

              // Cleanup
              response.close();

              // Some error downloading the file
              if (offset != content_length) {
                throw new IOException("Only read " + offset + " bytes; Expected " + content_length + " bytes");
              }

              connection.disconnect();

              Util.log_debug("Creating new map tile file: " + filename + " at: " + tilesRootDir, this);
              File newmapTile = new File(tilesRootDir + "/" + filename);
              if (!isInsideDirectory(tilesRootDir, newmapTile)){
                throw new IOException("Map tile file name points outside the tile directory: " + filename);
              }
              newmapTile.createNewFile();
              FileOutputStream os = new FileOutputStream(newmapTile);
              try {
                os.write(data);
              } finally {
                os.close();
              }

              // Put the map information into the coordinates object
              coordinates = new MapTileCoordinates();
              String[] items=null;
              if (filename.indexOf("=") != -1){
                items = filename.split(";");

                coordinates.centerLat = Double.valueOf(items[0].split("=")[1]);
                coordinates.centerLon = Double.valueOf(items[1].split("=")[1]);
                coordinates.deltaLat = Double.valueOf(items[2].split("=")[1]);
                items[3] = items[3].split("=")[1];
                items[3] = items[3].replaceAll(".map", "");
                coordinates.deltaLon = Double.valueOf(items[3]);
              }

              if ((coordinates.deltaLat != -1) && (coordinates.deltaLon != -1) &&
                  (coordinates.centerLat != -1) && (coordinates.centerLon != -1)){
                Util.log_verbose("Adding map tile information to the hashmap: " + coordinates + " =>" + filename, this);
                resources.put(coordinates, filename);
              } else {
                // A name without the coordinates gives no tile
                Util.log_error("Map tile file name from the server has no coordinates: " + filename, this);
                coordinates = null;
              }

            }
            else{
              Util.log_error("Malformed map tile response from the server. No Content-Disposition field", this);
            }
          }
        }
        catch(MalformedURLException m){
          Util.log_error("MalformedURLException on contacting map server: " + m.getMessage(), this);
        }
        catch(IOException i){
          Util.log_error("IOException on contacting map server: " + i.getMessage(), this);
        }

        return coordinates;
      }

    }

    private class MapTilesRequestEventHandler implements Runnable{
      private static final double central_map_area_coeff = 5.0 / 7.0;
      private double requested_lon = -1;
      private double requested_lat = -1;
      private double distance = -1;
      SCAMPINeighbor neighbor = null;

      public MapTilesRequestEventHandler(double lon, double lat, int distance, SCAMPINeighbor neighbor){
        this.requested_lon = lon;
        this.requested_lat = lat;
        this.distance = distance;
        this.neighbor = neighbor;
      }

      @Override
      public void run() {
        HashMap<MapTileCoordinates, String> filelist = new HashMap<MapTileCoordinates, String>();

        // Check for availability of a new map tile
        // Go through the currently available map tile files and see which ones includes the requested location
        HashMap<MapTileCoordinates, String> resources = getResourcesHashMap();
        if (resources != null){

          Iterator<MapTileCoordinates> iter = resources.keySet().iterator(); 
          while (iter.hasNext()) {
            MapTileCoordinates coordinate = iter.next();

            // Latitude difference between the tile center and the requested location
            double fromCurrentLat = calculateOneDimensionDistance(this.requested_lat, coordinate.centerLat);
            // Longitude difference between the tile center and the requested location
            double fromCurrentLon = calculateOneDimensionDistance(this.requested_lon, coordinate.centerLon);

            if ( (fromCurrentLat <= central_map_area_coeff * coordinate.deltaLat / 2) &&
                 (fromCurrentLon <= central_map_area_coeff * coordinate.deltaLon / 2) ){
              String filename = resources.get(coordinate);

              // The requested location is located within this map tile
              Util.log_verbose("Adding file " + filename + " to the list of returned map tiles", this);
              filelist.put(coordinate, filename);
            }
          }

          // At least some matching point found
          if (filelist.size() > 0){
            // Copy the data into the intermediate object and send it over to the requester
            LinkedList<MapTileData> maps = new LinkedList<MapTileData>();
            try{
              // Collect matching map tile data and send it over to the neighbor that requested it
              iter = filelist.keySet().iterator();
              while (iter.hasNext()) {
                MapTileCoordinates coordinate = iter.next();
                String filePath = tilesRootDir + "/" + filelist.get(coordinate);
                File mapdata = new File(filePath);
                byte[] data = new byte[(int) mapdata.length()];

                DataInputStream dis = new DataInputStream( new FileInputStream( mapdata ));

                try {
                  dis.readFully( data );
                } finally {
                  dis.close( );
                }

                MapTileData maptile = new MapTileData();
                maptile.centerLat = coordinate.centerLat;
                maptile.centerLon = coordinate.centerLon;
                maptile.deltaLat = coordinate.deltaLat;
                maptile.deltaLon = coordinate.deltaLon;
                maptile.payload = data;
                maps.add(maptile);

                Util.log_verbose("Adding file for map: " + filePath + ". Size of file: " + mapdata.length(), this);
              }
            }catch(FileNotFoundException ex) {
              Util.log_error("Failed to find map tile file. " + ex.getMessage(), this);
              return;
            }catch(IOException ex){
              Util.log_error("IO Exception on reading a map tile file. " + ex.getMessage(), this);
              return;
            }

            MapTilesForNeighborEvent e = (MapTilesForNeighborEvent) core.getEventCache().getObject(MapTilesForNeighborEvent.class, MapTilesForNeighborEvent.PRIORITY);
            e.init(neighbor, maps);
            core.enqueueEvent(e);
         }
         else{
           Util.log_verbose("No map tile files available to transfer in the map tile request event", this);
         }
       }
       else{
         Util.log_error("Null pointer on reading map tile resource object from file", this);
       }
     }
   }

    private class MapTransferEventHandler implements Runnable{
      private List<MapTileData> maplist;
      public MapTransferEventHandler(List<MapTileData> maplist){
        this.maplist = maplist;
      }

      @Override
      public void run() {
        // Start iterating through the maps and create respective files for each map
        boolean filenotfound = false;
        HashMap<MapTileCoordinates, String> resources = getResourcesHashMap();
        if (filenotfound){
          Util.log_normal("Creating new hash map which will contain map of available map tiles", this);
          resources = new HashMap<MapTileCoordinates, String>();
        }

        // No problems on reading the file
        if (resources != null){

          Iterator<MapTileData> iter = maplist.iterator();

          // Go through each map in this map transfer and create files for them
          while (iter.hasNext()) {

            MapTileData maptile = iter.next();

            MapTileCoordinates newmap = new MapTileCoordinates();

            newmap.centerLat = maptile.centerLat;
            newmap.centerLon = maptile.centerLon;
            newmap.deltaLat = maptile.deltaLat;
            newmap.deltaLon = maptile.deltaLon;

            String filename = "lat=" + newmap.centerLat + ";lon=" + newmap.centerLon + ";dLat=" + newmap.deltaLat + ";dLon=" + newmap.deltaLon + ".map";

            Util.log_verbose("Adding new file to the hash map of map tile resources: " + filename, this);

            try{
              Util.log_verbose("Creating new map tile file: " + filename, this);
              String filePath = tilesRootDir + "/" + filename;
              File newmapTile = new File(filePath);
              newmapTile.createNewFile();
              FileOutputStream os = new FileOutputStream(newmapTile);
              try {
                os.write(maptile.payload);
              } finally {
                os.close();
              }
            }catch(IOException e){
              Util.log_error("Unable to copy map data to the file: " + e.getMessage(), this);
            }

            resources.put(newmap, filename);
          }

          // Create a temp file and dump the updated hash map to it and update map resources metadata
          updateMapResourcesFile(resources);

          // By setting this flag the update location event thread notices that the transfer is done
          new_tile_arrived = true;
        }
        else{
          Util.log_error("Unable to get hash map of map tile resources", this);
        }
      }
    }

    private class MapTileCoordinates implements Serializable{
      private static final long serialVersionUID = 5913267123532863320L;

      public double centerLat = -1;
      public double centerLon = -1;
      public double deltaLat = -1;
      public double deltaLon = -1;

      public MapTileCoordinates(){}

      private void writeObject(ObjectOutputStream oos) throws IOException{
        oos.writeDouble(centerLat);
        oos.writeDouble(centerLon);
        oos.writeDouble(deltaLat);
        oos.writeDouble(deltaLon);
      }

      private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
        this.centerLat = ois.readDouble();
        this.centerLon = ois.readDouble();
        this.deltaLat = ois.readDouble();
        this.deltaLon = ois.readDouble();
     }

     /**
      * Tiles with the same center and size are the same tile, so the resource map holds each once.
      */
     @Override
     public boolean equals(Object o){
       if (!(o instanceof MapTileCoordinates)) return false;
       MapTileCoordinates c = (MapTileCoordinates) o;
       return Double.compare(centerLat, c.centerLat) == 0 && Double.compare(centerLon, c.centerLon) == 0
           && Double.compare(deltaLat, c.deltaLat) == 0 && Double.compare(deltaLon, c.deltaLon) == 0;
     }

     @Override
     public int hashCode(){
       return java.util.Arrays.hashCode(new double[] { centerLat, centerLon, deltaLat, deltaLon });
     }

     @Override
     public String toString(){
       StringBuffer buffer = new StringBuffer();

       buffer.append("centerLat=");
       buffer.append(centerLat);
       buffer.append(" centerLon=");
       buffer.append(centerLon);
       buffer.append(" deltaLat=");
       buffer.append(deltaLat);
       buffer.append(" deltaLon=");
       buffer.append(deltaLon);

       return buffer.toString();
     }
   }

   // Verifies the existence of the map resources file, or creates an empty one
   // Returns an empty, or filled up hash map of map tile resources
   // null if reading the file fails
   protected HashMap<MapTileCoordinates, String> getResourcesHashMap() {
     //Create new object mapping the centre point of map to a filename
     String filePath = hashMapRootDir + "/" + MAP_RESOURCES_FILE;
     File f = new File(filePath);
     if (!f.exists()){
         try{
           Util.log_normal("Creating a new map resource file at: " + filePath, this);
           f.createNewFile();
         }catch(IOException e){
           Util.log_error("Unable to create empty map resources file: " + e.getMessage(), this);
         }
         this.available_maptile_resources = new HashMap<MapTileCoordinates, String>();
         return this.available_maptile_resources;
     }
     else{
       if (f.length() == 0){
         Util.log_debug("Map resource file is empty.", this);
         this.available_maptile_resources = new HashMap<MapTileCoordinates, String>();
         return this.available_maptile_resources;
       }

       try {
         Util.log_verbose("Reading map resource file into memory from file", this);
         FileInputStream is = new FileInputStream(filePath);
         ObjectInputStream oi = new ObjectInputStream(is);
         this.available_maptile_resources = (HashMap<MapTileCoordinates, String>) oi.readObject();
         oi.close();
         is.close();
         return this.available_maptile_resources;
       } catch(FileNotFoundException e) {
         Util.log_error("No map resource file to check if map tile is available. " + e.getMessage(), this);
       }catch(IOException e) {
         Util.log_error("IO Exception on reading map resource file. " + e.getMessage(), this);
       } catch (ClassNotFoundException e) {
         Util.log_error("Unable to read map resource file: " + e.getMessage(), this);
       }
     }
     // Reading the file failed
     return null;
   }

   // Write the hash map to a temporal file.
   // Then overwrite old MAP_RESOURCES_FILE with the temp file
   // Returns true if write operation succeeded
   protected boolean updateMapResourcesFile(HashMap<MapTileCoordinates, String> resources){
     String tmpfilePath = hashMapRootDir + "/" + MAP_RESOURCE_TEMP_FILE;
     try {
       Util.log_verbose("Creating new temporal file with updated hash map of map tile resources. Location=" + tmpfilePath, this);
       File tmpFile = new File(tmpfilePath);
       if (!tmpFile.exists()){
         tmpFile.createNewFile();
         Util.log_verbose("Empty new temporal file created", this);
       }
       FileOutputStream os = new FileOutputStream(tmpFile, false);
       ObjectOutputStream oos = new ObjectOutputStream(os);

       Util.log_verbose("Writing hash map to file", this);
       try{
         oos.writeObject(resources);
       }catch(NotSerializableException ex) {
         Util.log_error("Temp file for updated map tile resources not created NotSerializable: " + ex.getMessage(), this);
         oos.close();
         return false;
       }catch(IOException ex){
         Util.log_error("Temp file for updated map tile resources not created IO: " + ex.getMessage(), this);
         // Closing oos would flush to the failed file again and throw; the file itself is closed.
         os.close();
         return false;
       }
       Util.log_verbose("Hash map written to file", this);

       oos.close();
       os.close();

       Util.log_verbose("Overwriting old map resource file with the temporal file", this);
       String mapfilePath = hashMapRootDir + "/" + MAP_RESOURCES_FILE;
       tmpFile.renameTo(new File(mapfilePath));

       Util.log_verbose("Overwrite operation succeeded", this);

       return true;

     }catch(FileNotFoundException e){
       Util.log_error("Temp file for updated map tile resources not created: " + e.getMessage(), this);
     }catch(IOException e){
       Util.log_error("Temp file for updated map tile resources not created: " + e.getMessage(), this);
     }
     return false;
   }

    private boolean isInsideDirectory(File dir, File file) throws IOException{
      String base = dir.getCanonicalPath();
      String path = file.getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return path.startsWith(prefix);
    }

    private double calculateOneDimensionDistance(double lat1, double lat2){
      return Math.abs(lat2 - lat1);
    }

    private String server_address;
    private File hashMapRootDir;
    private File tilesRootDir;

    private Location current_location;
    private MapTileCoordinates current_maptile_coordinates;
    private String current_maptile_filename;
    private Collection<InetAddress> internet_addresses = new ArrayList<InetAddress>();
    private volatile boolean new_tile_arrived;

    public MapTilesManager(String serverAddress, File rootDir, String dirPath, String cachePath) throws SettingsException{
      Util.log_debug("Root directory: " + rootDir + ", directory: " + dirPath + ", tile cache: " + cachePath + ", server: " + serverAddress + ".", this);

      this.server_address = serverAddress;
      this.hashMapRootDir = new File(rootDir, dirPath);
      this.tilesRootDir = new File(rootDir, cachePath);

      if (!this.tilesRootDir.exists()){
        if (!this.tilesRootDir.mkdirs())
          throw new SettingsException("Could not create map cache directory path '"+this.tilesRootDir.getAbsolutePath()+"'.");
      }

      if (!this.hashMapRootDir.exists()){
        if (!this.hashMapRootDir.mkdirs())
          throw new SettingsException("Could not create maps directory path '"+this.hashMapRootDir.getAbsolutePath()+"'.");
      }

      // Check the map resources file for availability
      getResourcesHashMap();
    }

    public void processMapTilesRequestEvent(double lon, double lat, int distance, SCAMPINeighbor neighbor){
      Util.log_debug("processMapTilesRequestEvent lon=" + lon +" lat=" + lat + " distance=" + distance, this);
      Thread t = new Thread(new MapTilesRequestEventHandler(lon, lat, distance, neighbor));
      t.start();
    }

    public void processMapTransferEvent(List<MapTileData> list) {
      Thread t = new Thread(new MapTransferEventHandler(list));
      t.start();
    }

   public void setCore(Core core){
     this.core = core;
   }

   public void updatedCurrentLocation(Location updated_location){
     Util.log_debug("Handling updated location event in the MapTilesManager object", this);

     // The first time we access this list
     if (available_maptile_resources == null){
       this.available_maptile_resources = getResourcesHashMap();
     }

     this.current_location = updated_location;
     Util.log_debug("Starting update location event thread", this);
     final UpdatedLocationEventHandler handler = new UpdatedLocationEventHandler(updated_location, this.current_location, this.available_maptile_resources, this.current_maptile_coordinates);
     // Updates run one at a time: each reads and adds to the shared resource map.
     Thread t = new Thread(new Runnable() {
       @Override
       public void run() {
         synchronized (MapTilesManager.this) {
           handler.run();
         }
       }
     });
     t.start();
   }

   public String getCurrentMapTileFile(){
     Util.log_debug("getCurrentMapTileFile returns: " + current_maptile_filename);
     return current_maptile_filename;
   }

   public void notifyNewAddressAdded(InetAddress addr){
     internet_addresses.add(addr);
   }

   public void notifyAddressRemoved(InetAddress addr){
     internet_addresses.remove(addr);
   }

  public boolean isNetworkAvailable(){
    if (internet_addresses.size() > 0) return true;
    return false;
  }
}
