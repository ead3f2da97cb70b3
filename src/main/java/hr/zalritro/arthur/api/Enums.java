package hr.zalritro.arthur.api;

import android.util.SparseArray;

@SuppressWarnings("unused")
public class Enums {

    /**
     * Each constant is a single bit, so several can be combined with bitwise OR into one mask.
     */
    public enum EAvoidMask {
        avoid_highway(1  << 0),
        avoid_ferries(1  << 1),
        avoid_toll_roads(1 << 2),
        avoid_unpaved(1 << 3),
        use_palestine(1 << 4),
        even_ring_roads(1 << 5),
        odd_ring_roads(1 << 6),
        even_iran_roads(1 << 7),
        odd_iran_roads(1 << 8),
        use_special(1 << 9);
        EAvoidMask(int value){
            this.value = value;
        }
        public final int value;
    }

    /**
     * These are plain sequential codes, not flags. ETruckType and ECargoType below follow the same
     * pattern.
     */
    public enum EVehicleType {
        passenger(0),
        taxi(1),
        pedestrian(2),
        truck(3);
        EVehicleType(int value){
            this.value = value;
        }
        public final int value;
    }

    public enum ETruckType {
        transport(0),
        delivery(1),
        trailer(2);
        ETruckType(int value){
            this.value = value;
        }
        public final int value;
    }

    /**
     * The values are the distinct bits 1, 2 and 4, unlike the sequential codes of the vehicle
     * enums.
     */
    public enum ERouteType {
        quickest(0x1),
        iquickest(0x2),
        shortest(0x4);

        ERouteType(int value){
            this.value = value;
        }
        public final int value;
    }

    public enum ECargoType {
        notdangerous(0),
        explosives(1),
        waterharmful(2),
        hazardous(3);
        ECargoType(int value){
            this.value = value;
        }
        public final int value;
    }

    /**
     * Codes 0 to 72 are contiguous, then 100 follows. Invalid (-1) stands for any code not listed.
     */
    public enum AdviceType {
        Left(0),                ///< left turn
        SharpLeft(1),           ///< sharp left turn
        BearLeft(2),            ///< keep left or turn left
        Right(3),                ///< right turn
        SharpRight(4),           ///< sharp right turn
        BearRight(5),            ///< keep right or turn right
        TurnAround(6),           ///< do a U - turn
        ContinueStraight(7),
        Destination(8),          ///< at destination
        HighwayExitRight(9),     ///< highway exit right
        HighwayEnterRight(10),    ///< enter highway right
        LeftAtNext(11),          ///< left turn at next junction
        RightAtNext(12),         ///< right turn at next junction
        LeftAtEnd(13),           ///< left turn at end of the street
        RightAtEnd(14),          ///< right turn at end of the street
        LeftAtFork(15),          ///< left turn to stay at main road at fork
        RightAtFork(16),         ///< right turn to stay at main road at fork
        SharpLeftAtNext(17),     ///< sharp left turn at next junction
        SharpRightAtNext(18),    ///< sharp right turn at next junction
        BearLeftAtNext(19),      ///< bear left at next junction
        BearRightAtNext(20),     ///< bear right at next junction
        ContinueStraightAtNext(21),
        LeftAfterLeftCurve(22),   ///< left turn after curve driving left
        LeftAfterRightCurve(23),  ///< left turn after curve driving right
        RightAfterRightCurve(24),  ///< right turn after curve driving right
        RightAfterLeftCurve(25),   ///< right turn after curve driving left
        RoundAboutExit1(26),     ///< round about exit 1
        RoundAboutExit2(27),     ///< round about exit 2
        RoundAboutExit3(28),     ///< round about exit 3
        RoundAboutExit4(29),     ///< round about exit 4
        RoundAboutExit5(30),     ///< round about exit 5
        RoundAboutExit6(31),     ///< round about exit 6
        RoundAboutExit7(32),     ///< round about exit 7
        RoundAboutExit8(33),     ///< round about exit 8
        HighwayExitLeft(34),     ///< highway exit left
        HighwayEnterLeft(35),    ///<enter highway left
        TakeFerry(36),
        LeaveFerry(37),
        Tunnel(38),
        Bridge(39),
        BorderCrossing(40),
        TurnAround_LeftRoad(41), ///< do a U - turn in right to left signs
        RoundAboutExit1_LeftRoad(42),     ///< round about exit 1 in right to left signs
        RoundAboutExit2_LeftRoad(43),     ///< round about exit 2 in right to left signs
        RoundAboutExit3_LeftRoad(44),     ///< round about exit 3 in right to left signs
        RoundAboutExit4_LeftRoad(45),     ///< round about exit 4 in right to left signs
        RoundAboutExit5_LeftRoad(46),     ///< round about exit 5 in right to left signs
        RoundAboutExit6_LeftRoad(47),     ///< round about exit 6 in right to left signs
        RoundAboutExit7_LeftRoad(48),     ///< round about exit 7 in right to left signs
        RoundAboutExit8_LeftRoad(49),     ///< round about exit 8 in right to left signs
        HeadNorth(50),          ///< head north
        HeadNorthEast(51),
        HeadEast(52),
        HeadSouthEast(53),
        HeadSouth(54),
        HeadSouthWest(55),
        HeadWest(56),
        HeadNorthWest(57),
        RoundAbout45(58), // exit from roundabout when max(right-left)/2 <= 45
        RoundAbout90(59),
        RoundAbout135(60),
        RoundAbout180(61),
        RoundAbout225(62),
        RoundAbout270(63),
        RoundAbout315(64),
        RoundAbout45_Left(65), // exit from roundabout for left hand traffic
        RoundAbout90_Left(66),
        RoundAbout135_Left(67),
        RoundAbout180_Left(68),
        RoundAbout225_Left(69),
        RoundAbout270_Left(70),
        RoundAbout315_Left(71),
        Waypoint(72),
        ConfirmationPOI(100),
        Invalid(-1);
        AdviceType(int value)
        {
            this.value = value;
        }
        public final int value;
        /**
         * Cached copy of values(), because values() builds a new array on every call.
         */
        private static AdviceType [] _values;
        /**
         * Linear search over all constants. An unknown code returns Invalid, never null.
         */
        static public AdviceType fromInt(int value)
        {
            if (_values == null)
                _values = values();

            for (AdviceType at: _values){
                if (at.value == value)
                    return at;
            }
            return Invalid;
        }
    }

    /**
     * Codes run from 0x0 to 0x3F, and 0x2E and 0x2F are not assigned.
     */
    public enum TypeFamily {
        Capital(0x0),       ///< e.g. London, Paris, etc ==> only every some million city!
        Metropolis(0x1),    ///< metropolis, .e. city with several million user (New York, Boston, ..)
        LargeCity(0x2),     ///< large city: 300.000 - 2.000.000 users
        Town(0x3),          ///< usual city 
        MediumTown(0x4),    ///< city with 30.000 - 120.000 user, e.g. county capital
        SmallTown(0x5),     ///< city with 5.000 - 30.000 user
        UrbanArea(0x6),     ///< very small city aka urban area with less than 5000 user
        Village(0x7),       ///< village

        TouristInformation(0x8),
        School(0x9),
        Culture(0xA),
        BusinessFacility(0xB),
        HistoricalMonument(0xC),
        HotelMotel(0xD),
        Restaurant(0xE),
        ShoppingCenter(0xF),
        SportsCenter(0x10),
        TouristAttraction(0x11),
        GovernmentOffice(0x12),
        AmusementPark(0x13),
        Nature(0x14),
        Theatre(0x15),
        Church(0x16),
        Zoo(0x17),
        Hospital(0x18),
        PostOffice(0x19),
        ATM(0x1A),
        Nightlife(0x1B),
        CafePub(0x1C),
        PetrolStation(0x1D),
        CampingGround(0x1E),
        Parking(0x1F),
        RailwayStation(0x20),
        Airport(0x21),
        RestArea(0x22),
        CarDealer(0x23),
        FerryTerminal(0x24),
        SpeedCamera(0x25),           ///< generic speed camera symbol
        Marina(0x26),
        MetroStation(0x27),
        BusStation(0x28),
        TaxiStation(0x29),

        THouseNumber(0x2A),
        Traffic(0x2B),
        Park(0x2C),
        Beach(0x2D),

        CustomPOI0(0x30),
        CustomPOI1(0x31),
        CustomPOI2(0x32),
        CustomPOI3(0x33),
        CustomPOI4(0x34),
        CustomPOI5(0x35),
        CustomPOI6(0x36),
        CustomPOI7(0x37),
        CustomPOI8(0x38),
        CustomPOI9(0x39),
        CustomPOI10(0x3A),
        CustomPOI11(0x3B),
        CustomPOI12(0x3C),
        CustomPOI13(0x3D),

        GenericPoi(0x3E),
        UnknownType(0x3F);
        TypeFamily(int v){this.value=v;}
        public final int value;
    }

    /**
     * Codes start at 0x1, and sfEnd (0x11) is one past sfCustom8.
     */
    public enum ESuperFamily {
        sfDriving(0x1),
        sfTransport(0x2),
        sfFoodAndDrink(0x3),
        sfTravel(0x4),
        sfShopping(0x5),
        sfCultureAndSport(0x6),
        sfServices(0x7),
        sfHealth(0x8),
        sfCustom1(0x9),
        sfCustom2(0xA),
        sfCustom3(0xB),
        sfCustom4(0xC),
        sfCustom5(0xD),
        sfCustom6(0xE),
        sfCustom7(0xF),
        sfCustom8(0x10),
        sfEnd(0x11),;
        ESuperFamily(int v){this.value=v;}
        public final int value;
    }

    /** IDs to identify families of attributes - 
        each family can hold zero, one or more items (atributes) */
    public enum EFamily {
        /**
         * Codes run contiguously from 0x15, and fmEnd (0x74) is one past fmCustom50.
         */
        fmParking(0x15),
        fmGasStations(0x16),
        fmEVChargingStation(0x17),
        fmAutoServices(0x18),
        fmRestArea(0x19),
        fmBusStops(0x1A),
        fmTramStops(0x1B),
        fmRailStops(0x1C),
        fmAirports(0x1D),
        fmCarRental(0x1E),
        fmOtherTransport(0x1F),
        fmRestaurants(0x20),
        fmFastFood(0x21),
        fmCoffeeShops(0x22),
        fmBars(0x23),
        fmBeer(0x24),
        fmWine(0x25),
        fmHotels(0x26),
        fmThingsToSee(0x27),
        fmTouristServices(0x28),
        fmNightlife(0x29),
        fmOtherAccomodation(0x2A),
        fmShoppingCenters(0x2B),
        fmGroceries(0x2C),
        fmApparel(0x2D),
        fmHomeAndOffice(0x2E),
        fmConvenience(0x2F),
        fmSportingGoods(0x30),
        fmBookstores(0x31),
        fmMovies(0x32),
        fmMusicAndDrama(0x33),
        fmLibrary(0x34),
        fmEducation(0x35),
        fmParksAndRec(0x36),
        fmFitness(0x37),
        fmSportFacility(0x38),
        fmBanksAndATMs(0x39),
        fmCarRepair(0x3A),
        fmGovernment(0x3B),
        fmPost(0x3C),
        fmHomeServices(0x3D),
        fmDrugstore(0x3E),
        fmHospital(0x3F),
        fmDoctor(0x40),
        fmDentist(0x41),

        fmCustom1(0x42),
        fmCustom2(0x43),
        fmCustom3(0x44),
        fmCustom4(0x45),
        fmCustom5(0x46),
        fmCustom6(0x47),
        fmCustom7(0x48),
        fmCustom8(0x49),
        fmCustom9(0x4A),
        fmCustom10(0x4B),
        fmCustom11(0x4C),
        fmCustom12(0x4D),
        fmCustom13(0x4E),
        fmCustom14(0x4F),
        fmCustom15(0x50),
        fmCustom16(0x51),
        fmCustom17(0x52),
        fmCustom18(0x53),
        fmCustom19(0x54),
        fmCustom20(0x55),
        fmCustom21(0x56),
        fmCustom22(0x57),
        fmCustom23(0x58),
        fmCustom24(0x59),
        fmCustom25(0x5A),
        fmCustom26(0x5B),
        fmCustom27(0x5C),
        fmCustom28(0x5D),
        fmCustom29(0x5E),
        fmCustom30(0x5F),
        fmCustom31(0x60),
        fmCustom32(0x61),
        fmCustom33(0x62),
        fmCustom34(0x63),
        fmCustom35(0x64),
        fmCustom36(0x65),
        fmCustom37(0x66),
        fmCustom38(0x67),
        fmCustom39(0x68),
        fmCustom40(0x69),
        fmCustom41(0x6A),
        fmCustom42(0x6B),
        fmCustom43(0x6C),
        fmCustom44(0x6D),
        fmCustom45(0x6E),
        fmCustom46(0x6F),
        fmCustom47(0x70),
        fmCustom48(0x71),
        fmCustom49(0x72),
        fmCustom50(0x73),

        fmEnd(0x74);
        EFamily(int v){this.value=v;}
        public final int value;
    }

    /**
     * The values are bit flags, and both (0x0F) has all four bits set.
     */
    public enum SavedPlaceType
    {
        favorites(0x02),
        recents(0x01),
        home(0x04),
        work(0x08),
        both(0x0F);
        public final int value;
        SavedPlaceType(int v){this.value = v;}

        /**
         * Only an exact single-flag value maps to its own constant. Zero, combinations and unknown
         * values all yield both.
         */
        public static SavedPlaceType fromInt(int i)
        {
            switch(i)
            {
                case 0x01: return SavedPlaceType.recents;
                case 0x02: return SavedPlaceType.favorites;
                case 0x04: return SavedPlaceType.home; 
                case 0x08: return SavedPlaceType.work;
                default: return SavedPlaceType.both;
            }
        }
    }

    /**
     * These are bit values, so a set of arrows is their OR, in the range 0 to 7.
     */
    public enum Arrow
    {
        NONE(0),
        RIGHT(1),
        STRAIGHT(2),
        LEFT(4);
        public final int val;
        Arrow(int i){val=i;}
    }

    /**
     * The first value holds the arrows to highlight and the second all arrows on the lane. In
     * every constant the highlighted set lies inside the full set. A NONE highlight marks a lane
     * that is not to be driven.
     */
    public enum Lane{
        RIGHT(Arrow.RIGHT.val, Arrow.RIGHT.val),
        RIGHT__LEFT(Arrow.RIGHT.val, Arrow.RIGHT.val | Arrow.LEFT.val),
        RIGHT__STRAIGHT(Arrow.RIGHT.val, Arrow.RIGHT.val | Arrow.STRAIGHT.val),
        STRAIGHT(Arrow.STRAIGHT.val, Arrow.STRAIGHT.val),
        STRAIGHT__RIGHT(Arrow.STRAIGHT.val, Arrow.STRAIGHT.val | Arrow.RIGHT.val),
        STRAIGHT__LEFT(Arrow.STRAIGHT.val, Arrow.STRAIGHT.val | Arrow.LEFT.val),
        LEFT(Arrow.LEFT.val, Arrow.LEFT.val),
        LEFT__RIGHT(Arrow.LEFT.val, Arrow.LEFT.val | Arrow.RIGHT.val),
        LEFT__STRAIGHT(Arrow.LEFT.val, Arrow.LEFT.val | Arrow.STRAIGHT.val),
        __RIGHT(Arrow.NONE.val, Arrow.RIGHT.val),
        __STRAIGHT(Arrow.NONE.val, Arrow.STRAIGHT.val),
        __STRAIGHT_RIGHT(Arrow.NONE.val, Arrow.STRAIGHT.val | Arrow.RIGHT.val),
        __STRAIGHT_LEFT(Arrow.NONE.val, Arrow.STRAIGHT.val | Arrow.LEFT.val),
        __LEFT(Arrow.NONE.val, Arrow.LEFT.val),
        __LEFT_RIGHT(Arrow.NONE.val, Arrow.LEFT.val | Arrow.RIGHT.val);
        
        Lane(int highlightedArrows, int allArrows){
            this.highlightArrows = highlightedArrows;
            this.allArrows = allArrows;
        }
        public final int highlightArrows;
        public final int allArrows;

        public boolean isDrivingLane(){ return this.highlightArrows != Arrow.NONE.val; }

        private int key(){
            return key(highlightArrows, allArrows);
        }

        /** 6 bits, right = 1, straight = 2, left = 4 */
        private static int key(int highlightArrows, int allArrows){
            // Example: RIGHT__LEFT has highlight 1 and all arrows 1|4 = 5, so its key is (1 << 3)
            // + 5 = 13. Keys are unique because each part fits in three bits.
            return (highlightArrows << 3) + allArrows;
        }

        private static SparseArray<Lane> map;
        /**
         * Builds the key-to-lane lookup once, on first use.
         */
        private static void initMap(){
            if (map != null) return;

            map = new SparseArray<>();

            for (Lane l : Lane.values())
                map.put(l.key(), l);
        }

        /**
         * Returns null when a highlighted combination has no constant. For example, highlight LEFT
         * with all arrows STRAIGHT|RIGHT gives key 35, which has no lane.
         */
        public static Lane fromArrows(int highlightArrows, int allArrows){
            initMap();

            // A non-driving lane never yields null. An unknown arrow set falls back to __STRAIGHT,
            // for example all three arrows (7).
            if (highlightArrows == Arrow.NONE.val) { // __
                Lane rv = map.get(key(highlightArrows, allArrows));
                return rv != null ? rv : __STRAIGHT;
            }

            // When no full arrow set is given, the highlighted arrows serve as the full set, so
            // highlight RIGHT alone gives RIGHT.
            if (allArrows == Arrow.NONE.val)
                allArrows = highlightArrows;

            return map.get(key(highlightArrows, allArrows));
        }
    }
}
