package com.elbedor.android.host.algolia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The small data set behind the search stand-ins (the offline indexes shipped or served with maps,
 * and the online search service): a category tree in the five UI languages, the places of one
 * sample city and their boundaries. Made up for tests; the coordinates are real.
 */
public final class SearchData {

    private SearchData() {
    }

    public static final String[] LANGUAGES = {"en", "de", "fr", "es", "it"};

    /** A category of the offline tree (level 1, 2 or 3) with its online twin. */
    public static final class Category {
        public final int id;
        public final int parentId;
        public final int level;
        public final int sortOrder;
        public final boolean hidden;
        /** Names and plurals per LANGUAGES index. */
        public final String[] names;
        public final String[] plurals;
        /** Id in the online category tree, or null. */
        public final String onlineId;

        Category(int id, int parentId, int level, int sortOrder, boolean hidden, String onlineId, String[] names, String[] plurals) {
            this.id = id;
            this.parentId = parentId;
            this.level = level;
            this.sortOrder = sortOrder;
            this.hidden = hidden;
            this.onlineId = onlineId;
            this.names = names;
            this.plurals = plurals;
        }
    }

    /** A boundary path: boundary_1 (widest) ... boundary_11 (narrowest). */
    public static final class Boundary {
        public final int id;
        public final String[] names;

        Boundary(int id, String... names) {
            this.id = id;
            this.names = Arrays.copyOf(names, 11);
        }
    }

    /** A place as both search services know it. */
    public static final class Place {
        public long uniqueId;
        public String name;
        /** Names per LANGUAGES index, may hold nulls. */
        public String[] localNames = new String[5];
        public double lat;
        public double lng;
        public int categoryId;
        public String cuisine;
        public String phone;
        public String website;
        public String street;
        public String postcode;
        public String housenumber;
        public int boundaryId;
        /** Wiki titles per LANGUAGES index, may hold nulls. */
        public String[] wikiTitles = new String[5];
        public String[] wikiAbstracts = new String[5];
        public float wikiScore;
        public float customScore;
        public float hotelPriceMin;
        public float hotelPriceMax;
        public float hotelRating;
        /** The path of the hotel's page below the booking site's "hotel/" (the app puts the site before it). */
        public String bookingUrl;
        public String hotelCurrency;
        public int bookingReviewNumber;
        public float bookingReviewScore;
        public boolean metroStation;
        /** House numbers as ["nr",lat,lng] triples, or null. */
        public String addresses;
    }

    private static String[] l(String... v) {
        return v;
    }

    private static final List<Category> CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            new Category(1, 0, 1, 1, false, "elb_orientation",
                    l("Orientation", "Orientierung", "Orientation", "Orientación", "Orientamento"),
                    l("Orientation", "Orientierung", "Orientation", "Orientación", "Orientamento")),
            new Category(2, 0, 1, 2, false, "4d4b7105d754a06374d81259",
                    l("Food", "Essen", "Restauration", "Comida", "Cibo"),
                    l("Food", "Essen", "Restauration", "Comida", "Cibo")),
            new Category(4, 0, 1, 3, false, "4d4b7105d754a06377d81259",
                    l("Outdoors", "Natur", "Plein air", "Aire libre", "Natura"),
                    l("Outdoors", "Natur", "Plein air", "Aire libre", "Natura")),
            new Category(6, 0, 1, 4, false, "elb_transport",
                    l("Transport", "Verkehr", "Transports", "Transporte", "Trasporti"),
                    l("Transport", "Verkehr", "Transports", "Transporte", "Trasporti")),
            new Category(7, 0, 1, 5, false, "4d4b7105d754a06376d81259",
                    l("Nightlife", "Nachtleben", "Vie nocturne", "Vida nocturna", "Vita notturna"),
                    l("Nightlife", "Nachtleben", "Vie nocturne", "Vida nocturna", "Vita notturna")),
            new Category(9, 0, 1, 6, false, "4d4b7104d754a06370d81259",
                    l("Sights", "Sehenswürdigkeiten", "Curiosités", "Lugares de interés", "Attrazioni"),
                    l("Sights", "Sehenswürdigkeiten", "Curiosités", "Lugares de interés", "Attrazioni")),
            new Category(10, 0, 1, 7, false, "4d4b7105d754a06375d81259",
                    l("Services", "Dienstleistungen", "Services", "Servicios", "Servizi"),
                    l("Services", "Dienstleistungen", "Services", "Servicios", "Servizi")),
            new Category(14, 0, 1, 8, false, "4bf58dd8d48988d1fa93_ulm",
                    l("Accommodation", "Unterkunft", "Hébergement", "Alojamiento", "Alloggio"),
                    l("Accommodation", "Unterkünfte", "Hébergements", "Alojamientos", "Alloggi")),
            new Category(15, 0, 1, 9, true, null,
                    l("Address", "Adresse", "Adresse", "Dirección", "Indirizzo"),
                    l("Addresses", "Adressen", "Adresses", "Direcciones", "Indirizzi")),
            new Category(20100, 0, 1, 10, true, "11e5a4515752569e6911_ulm",
                    l("Wikipedia", "Wikipedia", "Wikipédia", "Wikipedia", "Wikipedia"),
                    l("Wikipedia", "Wikipedia", "Wikipédia", "Wikipedia", "Wikipedia")),
            new Category(101, 1, 2, 1, false, "elb_streets",
                    l("Streets", "Straßen", "Rues", "Calles", "Strade"),
                    l("Streets", "Straßen", "Rues", "Calles", "Strade")),
            new Category(201, 2, 2, 1, false, "elb_restaurants",
                    l("Restaurants", "Restaurants", "Restaurants", "Restaurantes", "Ristoranti"),
                    l("Restaurants", "Restaurants", "Restaurants", "Restaurantes", "Ristoranti")),
            new Category(202, 2, 2, 2, false, "elb_cafes",
                    l("Cafés", "Cafés", "Cafés", "Cafeterías", "Caffè"),
                    l("Cafés", "Cafés", "Cafés", "Cafeterías", "Caffè")),
            new Category(401, 4, 2, 1, false, "elb_parks",
                    l("Parks", "Parks", "Parcs", "Parques", "Parchi"),
                    l("Parks", "Parks", "Parcs", "Parques", "Parchi")),
            new Category(601, 6, 2, 1, false, "elb_public_transport",
                    l("Public transport", "Nahverkehr", "Transports en commun", "Transporte público", "Trasporto pubblico"),
                    l("Public transport", "Nahverkehr", "Transports en commun", "Transporte público", "Trasporto pubblico")),
            new Category(701, 7, 2, 1, false, "elb_bars",
                    l("Bars", "Bars", "Bars", "Bares", "Bar"),
                    l("Bars", "Bars", "Bars", "Bares", "Bar")),
            new Category(901, 9, 2, 1, false, "elb_museums",
                    l("Museums", "Museen", "Musées", "Museos", "Musei"),
                    l("Museums", "Museen", "Musées", "Museos", "Musei")),
            new Category(903, 9, 2, 2, false, "elb_landmarks",
                    l("Landmarks", "Wahrzeichen", "Monuments", "Monumentos", "Monumenti"),
                    l("Landmarks", "Wahrzeichen", "Monuments", "Monumentos", "Monumenti")),
            new Category(1001, 10, 2, 1, false, "elb_banks",
                    l("Banks", "Banken", "Banques", "Bancos", "Banche"),
                    l("Banks", "Banken", "Banques", "Bancos", "Banche")),
            new Category(1401, 14, 2, 1, false, "elb_hotels",
                    l("Hotels", "Hotels", "Hôtels", "Hoteles", "Alberghi"),
                    l("Hotels", "Hotels", "Hôtels", "Hoteles", "Alberghi")),
            new Category(1275, 101, 3, 1, false, "elb_street",
                    l("Street", "Straße", "Rue", "Calle", "Strada"),
                    l("Streets", "Straßen", "Rues", "Calles", "Strade")),
            new Category(2011, 201, 3, 1, false, "elb_restaurant",
                    l("Restaurant", "Restaurant", "Restaurant", "Restaurante", "Ristorante"),
                    l("Restaurants", "Restaurants", "Restaurants", "Restaurantes", "Ristoranti")),
            new Category(2012, 201, 3, 2, false, "elb_pizzeria",
                    l("Pizzeria", "Pizzeria", "Pizzeria", "Pizzería", "Pizzeria"),
                    l("Pizzerias", "Pizzerien", "Pizzerias", "Pizzerías", "Pizzerie")),
            new Category(2021, 202, 3, 1, false, "elb_cafe",
                    l("Café", "Café", "Café", "Cafetería", "Caffè"),
                    l("Cafés", "Cafés", "Cafés", "Cafeterías", "Caffè")),
            new Category(4011, 401, 3, 1, false, "elb_park",
                    l("Park", "Park", "Parc", "Parque", "Parco"),
                    l("Parks", "Parks", "Parcs", "Parques", "Parchi")),
            new Category(1954, 601, 3, 1, true, "11e59799a357ba6625bc_ulm",
                    l("Subway entrance", "U-Bahn-Eingang", "Entrée de métro", "Entrada de metro", "Ingresso metro"),
                    l("Subway entrances", "U-Bahn-Eingänge", "Entrées de métro", "Entradas de metro", "Ingressi metro")),
            new Category(6012, 601, 3, 2, false, "elb_subway_station",
                    l("Subway station", "U-Bahnhof", "Station de métro", "Estación de metro", "Stazione metro"),
                    l("Subway stations", "U-Bahnhöfe", "Stations de métro", "Estaciones de metro", "Stazioni metro")),
            new Category(7011, 701, 3, 1, false, "elb_bar",
                    l("Bar", "Bar", "Bar", "Bar", "Bar"),
                    l("Bars", "Bars", "Bars", "Bares", "Bar")),
            new Category(9011, 901, 3, 1, false, "elb_museum",
                    l("Museum", "Museum", "Musée", "Museo", "Museo"),
                    l("Museums", "Museen", "Musées", "Museos", "Musei")),
            new Category(9031, 903, 3, 1, false, "elb_monument",
                    l("Monument", "Denkmal", "Monument", "Monumento", "Monumento"),
                    l("Monuments", "Denkmäler", "Monuments", "Monumentos", "Monumenti")),
            new Category(10011, 1001, 3, 1, false, "elb_bank",
                    l("Bank", "Bank", "Banque", "Banco", "Banca"),
                    l("Banks", "Banken", "Banques", "Bancos", "Banche")),
            new Category(14011, 1401, 3, 1, false, "elb_hotel",
                    l("Hotel", "Hotel", "Hôtel", "Hotel", "Albergo"),
                    l("Hotels", "Hotels", "Hôtels", "Hoteles", "Alberghi"))));

    public static List<Category> categories() {
        return CATEGORIES;
    }

    public static Category category(int id) {
        for (Category c : CATEGORIES) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** The category and its ancestors, narrowest first. */
    public static List<Category> path(int categoryId) {
        List<Category> path = new ArrayList<>();
        for (Category c = category(categoryId); c != null; c = category(c.parentId)) {
            path.add(c);
        }
        return path;
    }

    /** The boundaries of the sample city. */
    public static List<Boundary> boundaries() {
        return Arrays.asList(
                new Boundary(1, "Deutschland", "Berlin", null, null, null, null, null, null, "Mitte"),
                new Boundary(2, "Deutschland", "Berlin", null, null, null, null, null, null, "Tiergarten"),
                new Boundary(3, "Deutschland", "Berlin", null, null, null, null, null, null, "Kreuzberg"));
    }

    /** The places of the sample city (Berlin, around 52.52 N 13.40 E). */
    public static List<Place> places() {
        List<Place> places = new ArrayList<>();
        Place p;

        p = place(places, 1001, "Brandenburger Tor", 52.516275, 13.377704, 9031, 1);
        p.localNames = l("Brandenburg Gate", "Brandenburger Tor", "Porte de Brandebourg", "Puerta de Brandeburgo", "Porta di Brandeburgo");
        p.wikiTitles = l("Brandenburg Gate", "Brandenburger Tor", null, null, null);
        p.wikiAbstracts = l("The Brandenburg Gate is an 18th-century monument in Berlin.", "Das Brandenburger Tor ist ein Denkmal in Berlin.", null, null, null);
        p.wikiScore = 9.5f;

        p = place(places, 1002, "Pizzeria Da Mario", 52.520500, 13.405500, 2012, 1);
        p.cuisine = "pizza";
        p.phone = "+49 30 1234567";
        p.street = "Friedrichstraße";
        p.housenumber = "12";
        p.postcode = "10117";

        p = place(places, 1003, "Restaurant Zur Linde", 52.521000, 13.410000, 2011, 1);
        p.cuisine = "german";

        p = place(places, 1004, "Café Einstein", 52.505300, 13.360100, 2021, 2);
        p.website = "http://cafe.example/";

        p = place(places, 1005, "Hotel Adlon", 52.516000, 13.380000, 14011, 1);
        p.hotelPriceMin = 250f;
        p.hotelPriceMax = 900f;
        p.hotelRating = 5f;
        p.hotelCurrency = "EUR";
        p.phone = "+49 30 22610";
        p.street = "Unter den Linden";
        p.housenumber = "77";
        p.postcode = "10117";
        p.bookingUrl = "de/adlon-kempinski-berlin.html";
        p.bookingReviewNumber = 1200;
        p.bookingReviewScore = 9.1f;

        p = place(places, 1006, "Alexanderplatz", 52.521900, 13.413200, 6012, 1);
        p.metroStation = true;

        place(places, 1007, "Alexanderplatz", 52.521500, 13.412000, 1954, 1);

        p = place(places, 1008, "Friedrichstraße", 52.515000, 13.389000, 1275, 1);
        p.addresses = "[[\"10\",52.5139,13.3891],[\"12\",52.5142,13.3892],[\"21\",52.5160,13.3889]]";

        p = place(places, 1009, "Tiergarten", 52.514500, 13.350100, 4011, 2);
        p.wikiTitles = l("Tiergarten", "Großer Tiergarten", null, null, null);

        p = place(places, 1010, "Pergamonmuseum", 52.521200, 13.396900, 9011, 1);
        p.wikiTitles = l("Pergamon Museum", "Pergamonmuseum", null, null, null);
        p.wikiAbstracts = l("The Pergamon Museum is a museum on Museum Island.", "Das Pergamonmuseum liegt auf der Museumsinsel.", null, null, null);

        place(places, 1011, "Bar Tausend", 52.519800, 13.386500, 7011, 1);
        place(places, 1012, "Deutsche Bank", 52.512000, 13.390000, 10011, 1);
        place(places, 1013, "Pizza Nostra", 52.497800, 13.418900, 2012, 3);

        p = place(places, 1014, "Reichstagsgebäude", 52.518600, 13.376100, 9031, 2);
        p.localNames = l("Reichstag building", "Reichstagsgebäude", "Palais du Reichstag", "Edificio del Reichstag", "Palazzo del Reichstag");
        p.wikiTitles = l("Reichstag building", "Reichstagsgebaeude", null, null, null);
        return places;
    }

    /** The places inside a map's bounds (for that map's offline index). */
    public static List<Place> placesInside(double minLat, double maxLat, double minLng, double maxLng) {
        List<Place> inside = new ArrayList<>();
        for (Place p : places()) {
            if (p.lat >= minLat && p.lat <= maxLat && p.lng >= minLng && p.lng <= maxLng) {
                inside.add(p);
            }
        }
        return inside;
    }

    private static Place place(List<Place> places, long id, String name, double lat, double lng, int categoryId, int boundaryId) {
        Place p = new Place();
        p.uniqueId = id;
        p.name = name;
        p.lat = lat;
        p.lng = lng;
        p.categoryId = categoryId;
        p.boundaryId = boundaryId;
        p.customScore = 1f;
        places.add(p);
        return p;
    }
}
